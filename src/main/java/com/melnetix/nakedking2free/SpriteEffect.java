/*
 * Animates a short-lived floating sprite: start places it and picks a random vertical offset table
 * and horizontal speed, each update moves it one table step and fades it, and draw paints the
 * chosen frame centred on its position. active turns false once the table is nearly used up.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SpriteEffect{
	
	/**
	 * Each row is a sequence of per-update vertical steps in pixels, where a negative step moves
	 * up.
	 */
	static final int[][] offsetTables={
		{-20,-10,-5,0,5,10,30},
		{-30,-15,-10,-5,0,5,10,30},
		{-24,-12,-6,-3,0,5,10,15,20,30},
		{-20,-15,-10,-5,0,5,10,15,30},
		{-15,-8,-4,-2,0,2,5,10,20},
		{-35,-25,-15,-8,-4,-2,0,2,5,10,15,20,30},
		{-40,-20,-10,-5,-2,0,2,5,15,20,30},
		{-25,-15,-10,-5,0,5,10,15,20,30},
		{-50,-25,-10,-5,-2,0,0,2,5,10,20,20,40},
		
		{-20,-10,-5,0,5,10,30},
		{-60,-30,-15,-8,-4,-2,0,2,4,10,20,40,80},
		{-50,-30,-20,-10,-5,-2,0,2,5,10,15,20,30,40,40},
		{-30,-15,-7,-2,0,2,5,10,20,40},
	
		{-20,-10,-5,0,5,10,30},
		{-40,-20,-10,-5,-2,0,2,5,15,20,30},
		{-25,-15,-10,-5,0,5,10,15,20,30},
	   
		{-20,-15,-5,0,10},
		{-50,-30,-20,-10,-5,-2,0,2,5,10,15,20,30,40,40},
		{-40,-30,-20,-10,0,10,20,30,60,100},
		{-50,-30,-20,-10,0,10,20,30,40,60,100},

		{-60,-40,-20,-10,-4,0,4,10,30,40,60,80},
		{-70,-50,-30,-20,-12,-8,-4,-2,-2,-1,0,4,10,20,30,40,60},
	};

	
	
	int offsetTable[];
	int frameCount;
	int step;
	int roll;
	
	boolean movesRight;
	int speed;
	
	Bitmap[] frames; 
	
	int alpha;
	
	int x;
	int y;
	byte direction;
	
	boolean active;
	
	byte frameIndex;
	
	public SpriteEffect(Bitmap[] aFrames)
	{
		frames=aFrames;
	}
	
	
	public void update(){

		translate(speed,offsetTable[step]);	
		step++;
		
		// The last table entry is never applied: with the 7-entry table, six updates use the
		// offsets -20,-10,-5,0,5,10, ending 20 pixels above the start.
		if(step>=frameCount-1){
			
			active=false;
		}		
		
		// Alpha fades by 30 per update, so those six updates leave it at 75.
		alpha-=30;
	}
	
	public void setFrameIndex(byte index)
	{
		frameIndex=index;
	}
	
	public void translate(int dx,int dy)
	{
		x+=dx;
		y+=dy;
	}
	
	public void start(int aX,int aY,byte aDirection,byte aType)
	{
		roll=MMain.randomInt(10);
		
		active=true;
		step=0;
		
		x=aX;
		y=aY;
		direction=aDirection;
		               
		// only the first three offset tables are ever picked
		offsetTable=offsetTables[(roll+aType)%3];
		
		alpha=255;
				
		frameCount=offsetTable.length;
		
		movesRight=roll%2==0;
		
		// An even roll moves right and an odd roll moves left. Roll 4 gives 10, roll 3 gives -7.
		speed=movesRight?(roll*2+2):-(roll*2+1);
		
	}
	
	public void draw(Canvas canvas)
	{	           
		// Subtracting half the bitmap size centres the frame on x,y.
		Painter.drawBitmapAlignedAlpha(canvas,x-frames[frameIndex].getWidth()/2, y-frames[frameIndex].getHeight()/2,frames[frameIndex],1,1,alpha);		
	}
}
