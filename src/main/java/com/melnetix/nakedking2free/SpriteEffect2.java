package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Reusable effect. The launch methods and reset revive it, and update clears alive once life runs
 * down or it passes its y limit.
 */
public class SpriteEffect2
{
    boolean alive;
    
    byte kind;
	byte mode;
    
    Frame level;
    Bitmap image;
    Bitmap[] frames;
    
    int x, y;
	int stepX, stepY;
	int frame;
    int life;
	int tick;
	
	boolean mirrored;
    
	int[] fadeRates;
	
    GameScene world;
    SpriteAnimator animator;
    
    float scale;
	
	boolean rising;

    public SpriteEffect2(Bitmap img, byte kind)
    {
		// Indexed by mode in the non-rising path, so only modes 0 to 3 may reach this array;
		// modes 4 and 5 return earlier. Starting from a life of 250, modes 0 and 2 end on their
		// 13th update, and modes 1 and 3 on their 25th.
		fadeRates = new int[]{20, 10, 20, 10};
		
        this.image = img;
        this.kind = kind;
        
        alive = false;
    }
    
    public SpriteEffect2(GameScene worldScene, SpriteAnimator animator, byte kind)
    {
		fadeRates = new int[]{20, 10, 20, 10};
		
        this.world = worldScene;
        this.animator = animator;
        this.kind = kind;
        
        alive = false;
    }
	
	public SpriteEffect2(Bitmap[] frames)
    {
		fadeRates = new int[]{20, 10, 20, 10};
		
        this.frames = frames;
		
        scale = 1.0f;
		
        alive = false;
    }
	
    public SpriteEffect2(Bitmap[] frames, byte mode)
    {
		fadeRates = new int[]{20, 10, 20, 10};
		
        this.frames = frames;
		this.mode = mode;
		
        scale = 1.0f;
		
        alive = false;
    }
    
    public void update()
    {
		tick++;	
		
		// Mode 4 steps by stepX, stepY and ignores life, ending only below the screen. Mode 5
		// ends past EFFECT_LIMIT_Y, or on its 123rd update at 2 life per update.
		if(mode == 4)
		{
			move(stepX, stepY);
			
			if(y > MMain.screenHeight)
				alive = false;
				
			return;
		}
		else if(mode == 5)
		{
			move(stepX, stepY);
			
			if(y > GameConstants.EFFECT_LIMIT_Y)
				alive = false;
			else
			{
				life -= 2;
				
				if(life < 5)
				alive = false;
			}
			
			return;
		}
		
        // Constructors without frames leave scale at 0 until a launch sets it to 1.0, so no growth
        // happens before then.
        if(scale > 0.0f)
            scale += 0.02f;
        
		//if rising
		if(rising)
		{
			// Losing 15 life per update from 250, a rising effect ends on its 17th update,
			// moving y by -5 each time.
			life -= 15;
			
			if(life < 10)
			{
                alive = false;

                if (animator != null)
                    animator.setVisible(false);
            }

			//move
			move(0, -5);
		}
		else
		{
			life -= fadeRates[mode];
			
			if(life < 10)
			{
                alive = false;
                
                if(animator != null)
                    animator.setVisible(false);
            }
		}
    }
    
    public void launch(int x, int y)
    {
        alive = true;
        
        this.x = x;
        this.y = y;
        
        life = 250;
        scale = 1.0f;

        if(animator != null)
        {
            animator.setPosX(x);
            animator.setPosY(y);
            animator.setVisible(true);
        }
		
		rising = true;
    }
	
	public void launchTyped(int x, int y, byte mode)
    {
        alive = true;
		
		this.mode = mode;
        
        this.x = x;
        this.y = y;
        
        life = 250;
        scale = 1.0f;

        if(animator != null)
        {
            animator.setPosX(x);
            animator.setPosY(y);
            animator.setVisible(true);
        }
		
		rising = false;
    }
	
	public void launchAt(int x, int y, int i)
    {
        alive = true;
        
        this.x = x;
        this.y = y;
		
        frame = i;
        
        life = 250;
        scale = 1.0f;
		
		rising = false;
    }
	
	public void launchSpecial(int x, int y, int dx, int dy, int i)
    {
        alive = true;
        
        this.x = x;
        this.y = y;
        
		this.stepX = dx; 
		this.stepY = dy;
		
		frame = i;
		
        life = 250;
        scale = 1.0f;
		
		rising = false;
		
		// The effect is mirrored when the per-update x step is positive.
		mirrored = stepX > 0;
    }
    
    public void draw(Canvas canvas)
    {
		if(mode == 4)
		{
			Painter.drawRotatedBitmap(canvas, x, y, tick * 5, 1.0f, 250, frames[frame], mirrored);
		}
		else if(frames != null)
		Painter.drawScaledBitmapBottom(canvas, x, y, frames[frame], scale, life);
		else
        Painter.drawScaledBitmap(canvas, x, y, image, scale, life);            
    }
	    
    /**
     * Only the single image is recycled; frames is not touched.
     */
    public void release()
    {
        if (image != null)
            image.recycle();
        
        image = null;
    }
    
    public void move(int dx, int dy)
    {
        x += dx;
        y += dy;
		
		if(animator != null)
		{
			animator.movePosX(dx);
			animator.movePosY(dy);
		}
    }
	
	/**
	 * This works like launch, but with life 200 it ends on its 13th rising update, and it sets
	 * the frame and does not move the animator.
	 */
	public void reset(int x, int y, int i)
    {
        alive = true;
        
        this.x = x;
        this.y = y;
        
        life = 200;
        scale = 1.0f;
		
        frame = i;
		
		rising = true;
    }
}
