/*
 * Plays a one-shot scaled image chosen by kind. reset sets age 0, life 250 and baseScale; update
 * ages the sprite and drains life at a rate set by kind; draw derives scale from baseScale and age
 * on each frame. kind also indexes frames, so the array needs more than kind entries.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class WaveSprite
{
    boolean alive;
    
    byte kind;
    
    Frame level;
    Bitmap[] frames;
    
    int x, y;
    int life;
    
    GameScene world;
    SpriteAnimator camera;
    
    float scale;
    float baseScale;
	
	int age;
	
	boolean visible;
    
    public WaveSprite(Bitmap[] imgs)
    {
        this.frames = imgs;
        
        alive = false;
    }
    
    public void update()
    {
		age++;
		
		// Life is tested before it is drained, so kind 3 or 4 starting from 250 is at 10 after 12
		// updates and is ended on the 13th.
		if(life < 20)
		{
			alive = false;
		}
		else
		{
			if(kind == 2 || kind == 7)
			{
				if(age > 10)	
				{
					life -= 15;
				}
			}
			else if(kind == 3 || kind == 4)
			{
				life -= 20;
			}
			else if(kind == 5 || kind == 6 || kind == 8)
			{
				life -= 5;
				
				if(age < 5)
				{
					baseScale = 1.5f + age * 0.05f;
				}
				else if(age > 10)
				{
					baseScale = 1.7f - age * 0.001f;
				}
			}
			else
			{
				life -= 10;
			}
			
		}
            
    }

    public void move(int dx, int dy)
    {
        x += dx;
        y += dy;
    }
    
    public void reset(int x, int y, byte kind, float scaleBase)
    {
		age = 0;
		
        alive = true;
        
        this.kind = kind;
        
        this.x = x;
        this.y = y;
        
        life = 250;

        this.baseScale = scaleBase;
	}
    
    public void draw(Canvas canvas)
    {
		// Kind 2 grows by 0.1 per age up to age 4, then shrinks by 0.02 per age from baseScale +
		// 0.4; at age 20 it is back to baseScale.
		if(kind == 2)
		{
			if(age < 5)
				scale = baseScale + 0.1f * age;
			else
				scale = baseScale + 0.4f - 0.02f * age;
				
			Painter.drawScaledBitmap(canvas, x, y, frames[kind], scale, life);
		}
		else if(kind == 3)
		{
			scale = baseScale + 0.01f * age;
			Painter.drawScaledBitmapBottom(canvas, x, y, frames[kind], scale, life);
		}
		else
		{
			if(age < 3)
				scale = baseScale + 0.1f * age;
			else
				scale = baseScale + 0.2f - 0.04f * age;
				
			if(kind == 7)
				Painter.drawScaledBitmapBottom(canvas, x, y, frames[kind], scale, life);
			else
				Painter.drawScaledBitmap(canvas, x, y, frames[kind], scale, life);
		}		
    }
    
    public void release()
    {
        frames = null;
    }
}
