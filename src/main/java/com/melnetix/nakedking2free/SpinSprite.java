/*
 * Runs a short scaling animation. reset places the sprite with life 250 and age 0, and then each
 * update advances age, picks a frame from frameByAge, grows scale by 0.02 and drops life by 10
 * until the sprite is no longer alive.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SpinSprite
{
	boolean alive;
    
    int kind;
    
    Frame level;
    Bitmap[] frames;
    
    int x, y;
    int life;
    
    GameScene world;
    SpriteAnimator camera;
    
    float scale;
	
	int age;
	
	int frameIndex;
	
	static final int[] frameByAge = new int[]{0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 5};
	
	boolean visible;

    public SpinSprite(Bitmap[] imgs)
    {
        this.frames = imgs;
        
        alive = false;
    }
    
    public void update()
    {
		// Age stops at 18, the last index of frameByAge, so lookups stay in range. Life reaches 0
		// on the 25th update, which ends the sprite.
		if(age < 18)
			age++;
        
		frameIndex = frameByAge[age];
		
		scale += 0.02f;
		
		life -= 10;
		
		if(life < 10)
			alive = false;
    }

    public void move(int dx, int dy)
    {
        x += dx;
        y += dy;
    }
    
    public void reset(int x, int y, int kind, float scaleBase)
    {
		age = 0;
		
        alive = true;
        
        this.kind = kind;
        
        this.x = x;
        this.y = y;
        
        life = 250;

        this.scale = scaleBase;
	}

    public void draw(Canvas canvas)
    {
		Painter.drawScaledBitmap(canvas, x, y, frames[frameIndex], scale, life);
    }
    
    public void release()
    {
        frames = null;
    }
}
