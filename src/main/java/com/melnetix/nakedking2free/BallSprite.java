package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BallSprite
{
	static final byte KIND_A = 0;
	static final byte KIND_B = 1;
	static final byte KIND_C = 2;
	
    GameScene world;
    byte kind;
    
    Bitmap[] frames;
    
    int x, y;
    int speedX, speedY, startSpeedX, driftTicks;
    int extraA, extraB, extraC, extraD, extraE, extraF, extraG, extraH, extraI, extraJ, extraK, extraL, extraM;
    byte extraN, extraO;
    boolean extraP;
    
    int frameCount;
    int frameIndex;
    
    boolean visible;
    
    int tick;

	/**
	 * The 13 entries used, ticks 0 to 12, sum to zero, so the sprite returns to its starting y.
	 * The final 50 is never applied.
	 */
	static final int[] bounceSteps = new int[]{-50, -35, -20, -10, -5, -2, 0, 2, 5, 10, 20, 35, 50, 50};
    
    public BallSprite(GameScene worldScene, Bitmap[] imgs)
    {
        world = worldScene;
        
        this.frames = imgs;
		this.frameCount = imgs.length;
		
		this.setVisible(false);
		
		tick = 0;
    }

    /**
     * This constructor leaves world null, so only updateFlyUp is usable; update calls
     * world.addStat.
     */
    public BallSprite(Bitmap[] imgs)
    {
        this.frames = imgs;
		this.frameCount = imgs.length;
		
		this.setVisible(false);
		
		tick = 0;
    }

    public void update()
    {
        frameIndex = frameIndex < frameCount - 1 ? frameIndex + 1 : 0;

		if(tick < bounceSteps.length - 1)
		{
			moveY(bounceSteps[tick]);
		}
		else
		{
			// This runs on every update from tick 13 onward, so addStat repeats unless the caller
			// stops updating once the sprite is hidden.
			setVisible(false);

			int armor = kind == 4 ? MMain.randomInt(5) + 5 : 1;
			world.addStat(kind, armor);
		}
		
		tick++;
    }
	
	public void start(byte n, int posX, int posY)
	{
		tick = 0;
		
		this.kind = n;
		
		frameIndex = 0;
		
		setVisible(true);
		
		setPosition(posX, posY);
	}
	
	public void addX(int dx)
	{
		x += dx;
    }
	
	public void launch(int posX, int posY)
	{
		tick = 0;
		
		speedY = 0;
		// Integer division truncates toward zero: starting 23 left of unitBaseX gives a speedX of
		// 4.
		speedX = (GameView.unitBaseX - posX)/5;
		
		int rand = MMain.randomInt(5);
		// With rand = 2, a start left of unitBaseX drifts by -5 per tick and any other start
		// drifts by 4; either way, the climb begins after tick 11.
		startSpeedX = posX < GameView.unitBaseX ? -1 - rand * 2 : rand * 2;
		driftTicks = 5 + rand * 3;
		
		frameIndex = 0;
		
		setVisible(true);
		
		setPosition(posX, posY);
	}

    public void draw(Canvas canvas)
    {
        Painter.drawBitmap(canvas, x - frames[frameIndex].getWidth() / 2, y - frames[frameIndex].getHeight() / 2, frames[frameIndex]);
    }
	
	public void setVisible(boolean b)
	{
		visible = b;
	}
	
	public void updateFlyUp()
	{
        frameIndex = frameIndex < frameCount - 1 ? frameIndex + 1 : 0;
		
		// Until driftTicks, the sprite rises 4 per tick. After that its upward step grows by 2 each
		// tick, and it is hidden with a sound once y goes below 0.
		if(tick > driftTicks)
		{
			speedY += 2;
			
			translate(speedX, -speedY);
			
			if(y < 0)
			{
				GameView.soundPlayer.playSoundEffect(28, 0.1f);
				
				setVisible(false);
			}
		}
		else
		{
			translate(startSpeedX, -4);
		}
		
		tick++;
	}

    public void moveY(int dy)
    {
        y += dy;
    }
	
	public void setPosition(int tx, int ty)
    {
        x = tx; y = ty;
    }
	
	public void translate(int tx, int ty)
	{
		x += tx; y += ty;
	}
}
