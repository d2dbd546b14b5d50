/*
 * Static helpers that draw game graphics onto an Android Canvas. They cover bitmaps placed by
 * anchor with scaling, alpha, mirroring, grey and clipping, numbers and mm:ss clocks built from
 * digit glyphs, plain, shadowed, multi-line and markup text, and a modal popup. Images come from
 * GameView (numberImages, portraitSheet), and screen facts come from MMain. The higher-level
 * routines (drawPopup, drawTimeDigits, drawMonsterPortrait, drawStatBar) are built from the
 * low-level ones, such as drawScaledBitmap, drawNumberScaled and clipRect. Canvas transforms and
 * clips are wrapped in save/restore. The static Paint, Matrix and RectF objects are reused by
 * every call without synchronization, so state left on them by one call can reach the next.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class Painter 
{	 
	/**
	 * ARGB colours with the top byte FF, so each is fully opaque. colorWhiteAlt has the same value
	 * as colorWhite.
	 */
	public static final int colorWhite = 0xFFFFFFFF;
	public static final int colorWhiteAlt = 0xFFFFFFFF;
	public static final int colorGray = 0xFFAAAAAA;
	public static final int colorDarkGray = 0xFF555555;
	public static final int colorBlack = 0xFF000000;
	public static final int colorCyan = 0xFF00FFFF;
	public static final int colorRed = 0xFFFF0000;
	public static final int colorGreen = 0xFF00FF00;
	public static final int colorBlue = 0xFF0000FF;
	public static final int colorLightBlue = 0xFFCAFEFF;
	public static final int colorYellow = 0xFFFFFF00;
	  
	/**
	 * Added to the baseline y in drawTextAligned, and so also in drawText, drawShadowText and
	 * drawLoadingText. drawCenteredText and drawMultilineText do not add it. It starts at 0.
	 */
	public static int textOffset;
	/**
	 * paint, alphaPaint and textPaint are shared by every method here, and settings left on them
	 * carry into the next call. This is why alphaPaint is reset after use.
	 */
	private static Paint paint = new Paint();
	static Paint alphaPaint = new Paint();
	static Paint textPaint = new Paint();
	/**
	 * Shared by the mirroring methods, each of which resets or re-sets the scale before use.
	 */
	static Matrix mFlipMatrix = new Matrix();
	/**
	 * Overwritten on every clipRect and fillRectAlpha call.
	 */
	static RectF tempRect = new RectF();



	/**
	 * Packs the channels as 0x00RRGGBB with a zero alpha byte. For example, rgb(255,128,0) gives
	 * 0x00FF8000. A component above 255 spills into the next byte up, so r = 256 lands in the
	 * alpha byte.
	 */
	public static int rgb(int r, int g, int b) 
	{
	  int r1 = r << 16;
	  int g1 = g << 8;
	  int b1 = b;
	  return r1 | g1 | b1;
	}

	/**
	 * Empty, because the static fields are set up when the class loads.
	 */
	public static void init() 
	{
	}
	
	/**
	 * Small screens get two thirds with integer division, so 28 becomes 18. The size stays on
	 * textPaint for later drawTextAligned calls until drawCenteredText or another call here
	 * changes it.
	 */
	public static void setTextSize(int pixels)
	{
		if(MMain.isSmallScreen)
			textPaint.setTextSize(pixels*2/3);
		else
			textPaint.setTextSize(pixels);
			
	}

	/**
	 * Draws only once numberImages is loaded. A NullPointerException from any GameView field is
	 * caught and logged, and helpChars is checked only to add a diagnostic line.
	 */
	public static void drawPopup(Canvas c)
	{		
		try{
			if(GameView.numberImages != null)
			{
				// fillRectAlpha replaces black's own alpha with 100, so the whole screen is dimmed
				// at about 39 % opacity (100/255) behind the panel.
				fillRectAlpha(c, 0,0, MMain.screenWidth,MMain.screenHeight, Painter.colorBlack , 100);
				{
					// Draws the panel glyph at 1.5 scale, centred on the unitBase anchor.
					drawScaledBitmap(c, GameView.unitBaseX,GameView.unitBaseY, GameView.numberImages[43],1.5f, 255);
					// With down=false the text block is centred vertically on a point 100 px above
					// the anchor. Size 28 is passed straight to a new Paint, so setTextSize's
					// small-screen reduction does not apply.
					drawMultilineText(c, GameView.strPopup[GameView.popupId], GameView.unitBaseX , GameView.unitBaseY -100 , 28, 0xFF4A130A, false);
									
					// With popupButtons 1 (set by openPopup), two buttons sit 150 px either side
					// of centre; otherwise there is one centred button. Both cases are bottom-aligned
					// 210 px below the anchor.
					if(GameView.popupButtons == 1)
					{
						drawBitmapAligned(c, GameView.unitBaseX  -150 , GameView.unitBaseY +210, GameView.numberImages[47], 0 , 2);
						drawBitmapAligned(c, GameView.unitBaseX  +150 , GameView.unitBaseY +210, GameView.numberImages[48], 0 , 2);
					}
					else
					{
						drawBitmapAligned(c, GameView.unitBaseX  , GameView.unitBaseY +210, GameView.numberImages[47], 0 , 2);
					}
				}
			}
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
			System.out.println("mDraw.drawPopup()");
			if(GameView.helpChars == null)
			{
				System.out.println("MCanvas.charPopup = null !!!!");
			}
		}
	}
	

	/**
	 * Sets the colour on the shared paint, where it stays for drawBitmap, drawBitmapAligned and
	 * the others that use paint. Android applies a paint's alpha to bitmaps too, so a translucent
	 * colour here also fades those later draws.
	 */
	private static void setPaintColor(Canvas c, int color)
	{
		paint.setColor(color);
	}
	
	/**
	 * The image is centred on px with its top at py (alignX 0, alignY 1). The text wraps inside a
	 * 400 px box that starts 160 px left of px and 70 px lower. Passing the full length as limit
	 * shows every character.
	 */
	public static void drawKingHelp(Canvas c, int px, int py)
	{
		if(GameView.kingHelpChars  != null)
		{
			drawAlignedScaledBitmap(c, px, py, GameView.numberImages[45],1.0f, 0, 1);
			drawRichText(c, GameView.kingHelpChars, GameView.kingHelpChars.length  ,px-160, py+70, 400, 38, Painter.colorWhite);
		}
	}
	
	/**
	 * f/10%3 moves through the three dot strings every 10 values of f. For example, f 0–9 gives
	 * ".", 10–19 gives "..", 20–29 gives "..." and 30 starts again. The text is centred 50 px
	 * above the bottom of the screen.
	 */
	public static void drawLoadingText(Canvas c, int l, int w, int f)
	{
		String s = null;
		if(f/10%3 ==0)
			s = ".";
		else if(f/10%3 ==1)
		{
			s = "..";
		}
		else if(f/10%3 ==2)
		{
			s = "...";
		}
		
		drawTextAligned(c, GameView.unitBaseX,  MMain.screenHeight - 50, "Loading " + s, 0xFFFFFFFF, 2);		
	}
		
	/**
	 * time is in seconds and is drawn as mm:ss, or h:mm:ss, with every digit slot 40*scale wide.
	 * At scale 1, time 125 gives minutes 2, so "0" is at x, "2" at x+40, the colon at x+80, then
	 * "0" at x+120 and "5" at x+160.
	 */
	public static void drawTimeDigits(Canvas c, int x, int y, int time, float scale, int glyphSet)
	{
		int minutes = 0;
		int seconds = 0;
		int totalOffset = 0;
		if(time >= 3600)
		{ 
			// Hours are drawn right-aligned (style 2) to the left of x, so the minutes and seconds
			// keep the same positions with or without them. The minutes come from the remainder
			// after whole hours.
			minutes = time % 3600;
			minutes /= 60;
			drawNumberDefault(c, x - (int)(40*scale) - totalOffset, y, time/3600, glyphSet, scale, (byte) 2);
			drawAlignedScaledBitmap(c, x - (int)(40*scale) - totalOffset, y, GameView.numberImages[41], 0.2f + scale, 0, 0); // ":" left
		}
		else //< 3600
		{
			minutes = time;
			minutes /= 60;
		}

		//Minuty
		if(minutes > 9)
		{
			// Two-digit minutes are drawn in one call. Style 1 starts them at x, and they fill
			// both 40*scale slots.
			drawNumberDefault(c, x,y, minutes, glyphSet,scale, (byte) 1);
			totalOffset += (int)(80*scale);
		}
		else
		{
			drawNumberDefault(c, x,y, 0, glyphSet,scale, (byte) 1);
			totalOffset += (int)(40*scale);
			drawNumberDefault(c, x + totalOffset,y, minutes, glyphSet,scale, (byte) 1);
			totalOffset += (int)(40*scale);
		}
		drawAlignedScaledBitmap(c, x  + totalOffset, y, GameView.numberImages[41], 0.2f + scale, 0, 0); // ":" right
		totalOffset += (int)(40*scale);


		// An exact minute is drawn as two explicit zeros. Below 10 a leading zero is added, and
		// 10–59 is drawn in one call across both slots.
		if(time%60 == 0) // 00
		{
			drawNumberDefault(c, x + totalOffset,y, 0, glyphSet,scale, (byte) 1);
			drawNumberDefault(c, x  + (int)(40*scale) + totalOffset,y, 0, glyphSet,scale, (byte) 1);
		}
		else //sekundy
		{
			seconds = time%60;
			if((time%60) < 10)
			{
				drawNumberDefault(c, x + totalOffset,y, 0, glyphSet,scale, (byte) 1);
				drawNumberDefault(c, x  + (int)(40*scale) + totalOffset,y, seconds, glyphSet,scale, (byte) 1);
			}
			else
			{					
				drawNumberDefault(c, x + totalOffset,y, time%60, glyphSet,scale, (byte) 1);
			}				
		}
		
	}

	/**
	 * Digit advance in pixels for each glyph set on small screens, indexed by glyphSet in
	 * drawNumber.
	 */
	final static int[] digitWidths = {12,10,7,9};
	/**
	 * Positive angles turn clockwise about (px,py), and isSecondDoor turns the other way.
	 * drawScaledBitmap centres the bitmap on that same point, so it spins about its own centre.
	 * The save/restore keeps the rotation from reaching later draws.
	 */
	public static void drawRotatedBitmap(Canvas c, int px, int py, int angle, float scale, int alpha, Bitmap b, boolean isSecondDoor) 
	{
		if(isSecondDoor == false)
		{
			c.save();
			c.rotate(angle, px, py);
			drawScaledBitmap(c, px, py, b, scale, alpha);
			c.restore();
		}
		else
		{
			c.save();
			c.rotate(-angle, px, py);
			drawScaledBitmap(c, px, py, b, scale, alpha);
			c.restore();			
		}
	}
	
	/**
	 * Draws the whole sheet, shifted so that only the chosen cell falls inside the clip. The grey
	 * variant removes colour through drawGrayBitmap.
	 */
	public static void drawMonsterPortrait(Canvas c, int monsterId, int px, int py, float scale, boolean grey)
	{
		int cellSize = (int)(100*scale);
		// save comes before clipRect so that restore removes the clip again. A clip can only
		// shrink the drawable area.
		c.save();
		clipRect(c, px - cellSize/2, py, cellSize, cellSize);
		// portraitSheet is a grid of 100-pixel cells, ten per row. monsterId % 10 picks the column
		// and monsterId / 10 the row, so 37 shifts the image left 700*scale and up 300*scale. The
		// clip shows one cell of side cellSize, centred on px, with its top at py.
		int offX = (monsterId%10) * cellSize;
		int offY = (monsterId/10) * cellSize;
		if(grey == true)
		{
			drawGrayBitmap(c, px - cellSize/2 - offX, py - offY, GameView.portraitSheet,scale, 1 , 1);
		}
		else
			drawAlignedScaledBitmap(c, px - cellSize/2 - offX, py - offY, GameView.portraitSheet,scale, 1 , 1);
		c.restore();
	}
	
	/**
	 * Intersects the current clip with a w by h rectangle at (x,y). Callers save() first and
	 * restore() afterwards to undo it.
	 */
	public static void clipRect(Canvas c, int x, int y, int w, int h)
	{
		tempRect.set(x , y , x + w, y + h);
		c.clipRect(tempRect);
	}
	
	public static void drawNumber(Canvas c, int px, int py, int val, int glyphSet, byte style, int alpha)
	{
		// After the loop digitCount holds the number of digits, capped at 6: for 4520 the divider goes
		// 100000, 10000, 1000 and stops with digitCount = 4. Values of a million or more keep only
		// their lowest six digits, and negative values leave digitCount at 0, so nothing is drawn.
		int divider = 1000000;
		int digitCount;
		int position;
		// Clears any alpha or colour filter left by earlier calls, so alpha -1 draws fully opaque.
		alphaPaint.reset();
		// count the digits of val (at most 6)
		for(digitCount = 6; digitCount > 0; digitCount--)
		{
			divider /= 10;
			if((val/divider) > 0)
			{				
				break;
			}
		}
		// Base widths serve small screens, and other screens get 3/2 of them with integer
		// division, so 7 becomes 10. digitWidths has four entries, so glyphSet runs 0..3 and set
		// glyphSet uses glyphs glyphSet*10 to glyphSet*10+9.
		int width;
		if(MMain.isSmallScreen == true)
			width = digitWidths[glyphSet];
		else
			width = digitWidths[glyphSet]*3/2;
		int offset = 0;
		
		position = 10;
		//zero
		if(val == 0)
		{
			if(style == 1)
			{				
				offset = px;
			}
			else if(style == 2)
			{
				offset = px - width;
			}
			else
				offset = px -( (width ) /2);
			
			if(GameView.numberImages != null)
				c.drawBitmap(GameView.numberImages[glyphSet*10 +0],offset,py, alphaPaint);
		}
		else
		for(int j = 0; j < digitCount; j++)
		{
			//digit 0..9
			int digit = val % position / (position/10);
			position *= 10;
			
			// Style 1 puts the leftmost digit at px, style 2 puts the right edge at px, and any
			// other style centres on px. With width 10, digitCount 3, px 100 and style 1 the digits
			// land at 120, 110 and 100.
			if(style == 1)
				offset  = px + digitCount*width - j*width - width ;
			else if(style == 2)
				offset = px - width - j*width ;				
			else
				offset = px + (digitCount*width)/2 - j*width - width ;
			
			// Glyphs are drawn unscaled with their top-left at (offset, py). When alpha is given
			// it stays on alphaPaint after the method returns, until something resets it.
			if(alpha == -1)
			{
				if(GameView.numberImages != null)
					c.drawBitmap(GameView.numberImages[digit + glyphSet*10],offset,py, alphaPaint);
			}
			else
			{
				alphaPaint.setDither(true);
				alphaPaint.setAlpha(alpha);			
				if(GameView.numberImages != null)
					c.drawBitmap(GameView.numberImages[digit + glyphSet*10],offset,py, alphaPaint);
			}
		}
		
	}
	
	/**
	 * Works like drawNumber, but counts up to 7 digits, uses a fixed width of 30*scale (45 at
	 * scale 1.5), and draws each glyph through drawScaledBitmap. Each glyph is therefore centred
	 * on (offset, py) and scaled about that point, and alpha is applied there.
	 */
	public static void drawNumberScaled(Canvas c, int px, int py, int val, int glyphSet, byte style, int alpha, float scale)
	{	
		int divider = 10000000;
		int digitCount;
		int position;
		alphaPaint.reset();
		for(digitCount = 7; digitCount > 0; digitCount--)
		{
			divider /= 10;
			if((val/divider) > 0)
			{				
				break;
			}
		}
		int width = (int)(30*scale);
		int offset = 0;
		
		position = 10;
		//zero
		if(val == 0)
		{
			if(style == 1)
				offset = px;
			else if(style == 2)
				offset = px - width;
			else
				offset = px + ((width ) /2);
			
			drawScaledBitmap(c, offset,py, GameView.numberImages[0 +glyphSet*10], scale, alpha);
		}
		else
		for(int j = 0; j < digitCount; j++)
		{
			//digit 0..9
			int digit = val % position / (position/10);
			position *= 10;
			
			if(style == 1)
				offset  = px + (digitCount*width) - (j*width) - width ;
			else if(style == 2)
				offset = px - width - (j*width) ;				
			else
				offset = px + (digitCount*width)/2 - (j*width) - width ;

			if(alpha != -1)
			{
				alphaPaint.setDither(true);
				alphaPaint.setAlpha(alpha);
			}
			if(GameView.numberImages != null)
				drawScaledBitmap(c, offset, py, GameView.numberImages[digit + glyphSet*10], scale, alpha);
		} //j
		
		if(alpha != -1)
		{
			alphaPaint.reset();
		}
	}

	/**
	 * Always fully opaque (255). Note that scale comes before style in this signature.
	 */
	public static void drawNumberDefault(Canvas c, int px, int py, int val, int glyphSet, float scale, byte style)
	{	
		drawNumberScaled(c, px, py, val, glyphSet, style, 255, scale);	
	}
	
	/**
	 * The right and bottom edges are px+w-1 and py+h-1, one pixel in from fillRectAlpha's px+w and
	 * py+h. A new RectF is made on every call.
	 */
	public static void fillRect(Canvas c, int px, int py, int w, int h, int color)     
	{  
		setPaintColor(c, color);
		c.drawRect(new RectF(px, py, px+w-1, py+h-1), paint);
	}
	
	/**
	 * Uses its own Paint, so the shared paints are untouched. useCenter=true fills a pie wedge,
	 * with angles in degrees starting at 3 o'clock. size is the diameter, halved with integer
	 * division, so 25 gives a 24 px box.
	 */
	public static void fillArc(Canvas c, int x, int y, int size, int startAngle, int sweepAngle, int color)
	{
		Paint paint = new Paint();
		paint.setColor(color);
		c.drawArc(new RectF(x-size/2,y-size/2,x+size/2,y+size/2), startAngle, sweepAngle, true, paint);
	}
	
	/**
	 * Draws with its top-left at (px,py) using the shared paint, so a colour alpha or the filter
	 * flag set earlier carries into this draw. Null or recycled bitmaps are skipped, since Android
	 * throws when drawing a recycled bitmap.
	 */
	public static void drawBitmap(Canvas c, int px, int py, Bitmap b)     
	{   
		if(b != null && b.isRecycled() == false)
			c.drawBitmap(b, px, py, paint);
	}
	
	/**
	 * Scales the canvas about (px,py), then draws the bitmap centred on that point, so it grows
	 * around its centre. For example, a 100 px bitmap at scale 2 on (200,200) covers 100..300 on
	 * screen. Recycled bitmaps are not checked here.
	 */
	public static void drawScaledBitmap(Canvas c, int px, int py, Bitmap b, float scale, int a)     
	{   
		if(b != null )
		{
			{
				c.save();
				{
					c.scale(scale, scale,  px,py);
					alphaPaint.setDither(true);
					alphaPaint.setAlpha(a);
					c.drawBitmap(b, px - b.getScaledWidth(c)/2 , py - b.getScaledHeight(c)/2, alphaPaint);
					alphaPaint.reset();
					c.restore();
				}
			}
		}
	}
	
	// alignX: 0 = centred, 2 = px is the right edge; alignY: 0 = centred, 2 = py is the bottom edge; otherwise top-left
	public static void drawAlignedScaledBitmap(Canvas c, int px, int py, Bitmap b, float scale, int alignX, int alignY)     
	{   
		// The canvas is scaled about the original point before the alignment is subtracted, so the
		// anchor stays fixed. With alignX 2, scale 2 and a 50 px bitmap at px 300, the right edge
		// stays at 300 and the left edge reaches 200. alphaPaint is reset, so the draw is always
		// opaque.
		if(b != null )
		{
			c.save();
			{
				c.scale(scale, scale,  px,py);
				alphaPaint.reset();
				alphaPaint.setDither(true);
				if(alignX == 0) 
					px -= b.getScaledWidth(c)/2  ;
				else if(alignX == 2)
					px -= b.getScaledWidth(c)    ;
				
				if(alignY == 0) 
					py -= b.getScaledHeight(c)/2 ;
				else if(alignY == 2)
					py -= b.getScaledHeight(c)   ;
				
				c.drawBitmap(b, px , py , alphaPaint);
				alphaPaint.reset();
				c.restore();
			}
		}
	}

	/**
	 * Draws with its top-left at (px,py). The alpha stays on alphaPaint after return.
	 */
	public static void drawBitmapAlpha(Canvas c, int px, int py, Bitmap b, int a)     
	{ 
		alphaPaint.reset();
		alphaPaint.setDither(true);
		alphaPaint.setAlpha(a);
		
		if(b != null && b.isRecycled() == false)
		{
			c.drawBitmap(b, px , py , alphaPaint);
		}
	}

	/**
	 * Alignment uses getWidth/getHeight, the raw pixel size, whereas the scaled variants use the
	 * density-scaled size. Any code other than 0 or 2 leaves that axis at top/left. Exceptions
	 * thrown while drawing are printed and swallowed.
	 */
	public static void drawBitmapAligned(Canvas c, int px, int py, Bitmap b, int alignX, int alignY)     
	{   
		if(b != null && b.isRecycled() == false)
		{
			try 
			{
				if(alignX == 0) // center
					px -= b.getWidth()/2;
				else if(alignX == 2)
					px -= b.getWidth(); // right edge at px

				if(alignY == 0) // center
					py -= b.getHeight()/2;
				else if(alignY == 2)
					py -= b.getHeight();
				

				c.drawBitmap(b, px, py, paint);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * An alpha of 0 or below skips the draw entirely.
	 */
	public static void drawBitmapAlignedAlpha(Canvas c, int px, int py, Bitmap b, int alignX, int alignY, int a)     
	{  
		if(b != null && b.isRecycled() == false)
		{
			alphaPaint.reset();
			alphaPaint.setDither(true);
			alphaPaint.setAlpha(a);
			if(alignX == 0) // center
				px -= b.getWidth()/2;
			else if(alignX == 2)
				px -= b.getWidth(); // right edge at px

			if(alignY == 0) // center
				py -= b.getHeight()/2;
			else if(alignY == 2)
				py -= b.getHeight();
			
			if(a > 0)
				c.drawBitmap(b, px,py, alphaPaint);
		}
	}
	
  /**
   * The frame's top-left is at (px,py). The slider is clipped to slidecurrent pixels wide,
   * starting 4 px in, so 0 shows none of it. The slider itself is drawn at px, so its first 4
   * columns fall outside the clip. The clip height follows the slider, or 0 without one.
   */
  public static void drawStatBar(Canvas c, int px, int py, Bitmap frame, Bitmap slider, int slidecurrent)
  {
	if(frame != null)
		drawBitmapAligned(c, px, py,frame, 1, 1);
	c.save();
	clipRect(c, px  + 4  , py+4 , slidecurrent, slider != null ? slider.getScaledHeight(c) : 0);
	if(slider != null)
		drawBitmapAligned(c, px, py + 4,slider, 1, 1);
	c.restore();	
  }
  
  
  
	/**
	 * The frame's offsetX and offsetY are added to (x,y), so x,y is the frame's anchor rather than
	 * the bitmap corner.
	 */
	public static void drawFrame(Canvas g, int x, int y, Frame fr)
	{
		if(fr == null || fr.bitmap == null )
			return;
		else if( fr.bitmap.isRecycled() == true)
		{
			return;
		}
		
		drawBitmap(g, x + fr.offsetX,  y + fr.offsetY, fr.bitmap );
	}
	  
	public static void drawFrameAlpha(Canvas g, int x, int y, Frame fr, int a)
	{
		if(fr == null || fr.bitmap == null )
			return;
		else if( fr.bitmap.isRecycled() == true)
		{
			return;
		}
		
		drawBitmapAlpha(g, x + fr.offsetX,  y + fr.offsetY, fr.bitmap, a );
	}
	
	/**
	 * LightingColorFilter(color, color) gives each channel in*mul/255 + add, clamped to 0–255.
	 * With 0xFFFF0000, red becomes 255 and green and blue become 0, so opaque pixels turn solid
	 * red. The whole frame is drawn at alpha 100.
	 */
	public static void drawFrameTinted(Canvas g, int x, int y, Frame fr, int color, boolean facingRight)
	{
			Bitmap mBitmap = fr.bitmap;
			
			
			if(mBitmap == null || mBitmap.isRecycled() == true)
				return;
	        int w = mBitmap.getWidth();
	        
	        g.save();
	        if(!facingRight)
	        {	        
				mFlipMatrix.reset();
				mFlipMatrix.setScale(-1, 1); // odwrocenie
				// After the -1 scale the bitmap spans -w..0. Translating by x-offsetX puts it at
				// x-offsetX-w .. x-offsetX, which mirrors the unflipped span x+offsetX ..
				// x+offsetX+w about the vertical line through x.
				mFlipMatrix.postTranslate(x+w - (w+fr.offsetX), y+fr.offsetY);
			
				Paint p2 = new Paint();
				p2.setAntiAlias(true);
				p2.setFilterBitmap(true);
				p2.setColorFilter(new LightingColorFilter(color, color));           
				p2.setDither(true);
				p2.setAlpha(100);
	
				g.drawBitmap(mBitmap, mFlipMatrix, p2);
				p2.reset();
	        }
	        else
	        {
				Paint p2 = new Paint();
				p2.setAntiAlias(true);
				p2.setFilterBitmap(true);
				p2.setColorFilter(new LightingColorFilter(color, color));           
				p2.setDither(true);
				p2.setAlpha(100);
	
				g.drawBitmap(mBitmap, fr.offsetX + x, fr.offsetY + y, p2);	        	
				p2.reset();
	        }
	        g.restore();
	}	

	public static void drawText(Canvas g, int px, int py, String text, int style)
	{
		drawTextAligned(g, px, py, text, 0xFF000000, style);
	}
	
	/**
	 * Any other style leaves textPaint's previous alignment in place. The text size is whatever
	 * setTextSize or drawCenteredText last set. save/restore does not affect Paint settings.
	 */
	public static void drawTextAligned(Canvas g, int px, int py, String text, int color, int style) //0 left; 1 right; 2 center
	{
		g.save();
		textPaint.setAntiAlias(true);
		
		switch(style)
		{
		case 0:
			textPaint.setTextAlign(Paint.Align.LEFT); 
			break;
		case 1:
			textPaint.setTextAlign(Paint.Align.RIGHT); 
			break;
		case 2:
			textPaint.setTextAlign(Paint.Align.CENTER); 
			break;
		}
		
		textPaint.setColor(color);
		if(text != null)
		{
			g.drawText(text, px,py+textOffset, 	textPaint);
		}
		g.restore();
	}
	
	/**
	 * The shadow is drawn first, 1 px down and right, so the main text covers it.
	 */
	public static void drawShadowText(Canvas g, int px, int py, String text, int color, int shadowsColor, int style) //0 left; 1 right; 2 center
	{
		// drawTextAligned adds textOffset itself.
		drawTextAligned(g, px + 1, py + 1, text, shadowsColor, style);
		drawTextAligned(g, px, py, text, color, style);
	}

	public static void drawMultilineText(Canvas c, String text, float x, float y, int textsize, int color, boolean down)
	{
		// multi-line oraz definiowalna wielkosc czcionki; linie co 10% wysokosc czcionki
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(color);
		p.setTextSize(textsize);
		String[] lines = text.split("\n");
		// Lines are spaced 1.1 times the font height. The block is centred on y, or with down=true
		// it starts half the block height below y. For 3 lines with h 30 the step is 33, so the
		// baselines are y-33, y and y+33, or with down=true y+33, y+66 and y+99.
		float h = p.descent()-p.ascent();
		int n = lines.length;
		float locy=0;
		if (down) 
			locy=y+((h + 0.1f*h)*(n-1))/2;
		else 
			locy=y-((h + 0.1f*h)*(n-1))/2;
		for (int i = 0; i < lines.length; i++) 
			c.drawText(lines[i], x, locy+i*(h + 0.1f*h), p);
	}
	
	/**
	 * '@' and '$' switch colour, '#' returns to color, and '^' or '\n' start a new line size px
	 * lower. Every other character is drawn on its own. Characters at index limit or above are
	 * skipped. The font is 70 % of size with integer maths, so 38 gives 26. posX is an int, so
	 * each width is truncated as it is added. A line wraps after any character that takes posX to
	 * w, even mid-word.
	 */
	public static void drawRichText(Canvas c, char[]txt , int limit, int x, int y, int w, int size, int color)
	{
		try
		{
			Paint fontPaint = new Paint();
			fontPaint.setAntiAlias(true);
			fontPaint.setColor(color);
			fontPaint.setTextSize(size*7/10);		  
			if(txt == null) return;
			float widths[] = new float[txt.length];
			fontPaint.getTextWidths(txt, 0, txt.length, widths);
			int posX = 0, posY = 0;
			for(int i=0; i< txt.length; i++)
			{
				if(limit > i)
				{
			        if(txt[i] == '@') 			        	fontPaint.setColor(0xFFE400FF);
					else if(txt[i] == '$') 				fontPaint.setColor(0xFFFFCC00); //gold
					else if(txt[i] == '#')      	 			fontPaint.setColor(color); // back to the base colour
					else if(txt[i] == '^') 				{posX = 0; posY+=size;}// new line
					else if(txt[i] == '\n') 				{posX = 0; posY+=size;}// new line
					else
					{
						c.drawText(""+txt[i], x+posX, y+posY, fontPaint);
						posX+=widths[i];	  
						if (posX >= w){ posX=0; posY+=size;}
					}
				}
			}
		}catch(NullPointerException ex)
		{
			ex.printStackTrace();
			if(txt == null)
				System.out.println("drawChar null");
		}
		
	}
	          
	/**
	 * The alpha of 255 replaces whatever alpha the colour carried.
	 */
	public static void fillRectColor(Canvas c, int px, int py, int w, int h, int color)     
	{   
		fillRectAlpha(c, px, py, w, h, color, 255);
	}
	
	public static void fillRectAlpha(Canvas c, int px, int py, int w, int h, int color, int alpha)
	{
		c.save();
		alphaPaint.setDither(true);
		alphaPaint.setColor(color);
		// setAlpha comes after setColor, so the alpha argument replaces the colour's own alpha
		// byte.
		alphaPaint.setAlpha(alpha);
		tempRect.set(px, py, px + w, py + h);
		c.drawRect(tempRect, alphaPaint);
		c.restore();
		alphaPaint.reset();
	}

	/**
	 * Flipping around x=0 and then translating by w+px puts the mirrored bitmap on px..px+w, the
	 * same area an unflipped drawBitmap at px would cover. filterBitmap stays set on the shared
	 * paint for later users.
	 */
	public static void drawMirroredBitmap(Canvas c, int px, int py, Bitmap b)     
	{   
		if(b != null && b.isRecycled() == false)
		{

		int w = b.getWidth();
		int h = b.getHeight();
		
		c.save();
		mFlipMatrix.reset();
		mFlipMatrix.setScale(-1, 1); // odwrocenie
		mFlipMatrix.postTranslate(w + px, py);
		paint.setFilterBitmap(true);
					
		c.drawBitmap(b, mFlipMatrix, paint);
		c.restore();
		}
	}

	/**
	 * Like drawScaledBitmap, but py is the bottom edge, so scaling about (px,py) keeps the
	 * bottom-centre point fixed.
	 */
	public static void drawScaledBitmapBottom(Canvas c, int px, int py, Bitmap b, float scale, int a)     
	{   
		if(b!= null )
		{
		c.save();
		{
			c.scale(scale, scale,  px,py);
			alphaPaint.setDither(true);
			alphaPaint.setAlpha(a);
			c.drawBitmap(b, px - b.getScaledWidth(c)/2 , py - b.getScaledHeight(c), alphaPaint);
			alphaPaint.reset();
			c.restore();
		}
		}
	}
	
	/**
	 * Saturation 0 turns every pixel into its grey luminance. The filter sits on alphaPaint until
	 * the reset at the end. alphaPaint is not reset first, so an alpha left by drawNumber or
	 * drawBitmapAlpha applies here. Alignment works as in drawAlignedScaledBitmap.
	 */
	public static void drawGrayBitmap(Canvas c, int px, int py, Bitmap b, float scale, int alignX, int alignY)     
	{   
        ColorMatrix  ma = new ColorMatrix();
        ma.setSaturation((float) 0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(ma);
        alphaPaint.setColorFilter(filter);
        
		c.save();
		{
			c.scale(scale, scale,  px,py);
			alphaPaint.setDither(true);

			
			if(alignX == 0) 
				px -= b.getScaledWidth(c)/2  ;
			else if(alignX == 2)
				px -= b.getScaledWidth(c)    ;
			
			if(alignY == 0) 
				py -= b.getScaledHeight(c)/2 ;
			else if(alignY == 2)
				py -= b.getScaledHeight(c)   ;
			

			c.drawBitmap(b, px , py , alphaPaint);
			
			alphaPaint.reset();
			c.restore();
		}
		
	}
	
	/**
	 * Uses the same placement as drawMirroredBitmap, and the alpha stays on alphaPaint after
	 * return.
	 */
	public static void drawMirroredBitmapAlpha(Canvas c, int px, int py, Bitmap b, int alpha)     
	{   
		if(b != null && b.isRecycled() == false)
		{
		int w = b.getWidth();
		int h = b.getHeight();
		
		c.save();


		alphaPaint.reset();
		alphaPaint.setDither(true);
		alphaPaint.setAlpha(alpha);

		mFlipMatrix.reset();
		mFlipMatrix.setScale(-1, 1); // odwrocenie
		mFlipMatrix.postTranslate(w + px, py);
		paint.setFilterBitmap(true);
					
		c.drawBitmap(b, mFlipMatrix, alphaPaint);
		c.restore();
		}
	}
	
	
	/**
	 * Permanently sets the size and centre alignment on textPaint, overriding setTextSize for
	 * later drawTextAligned calls. textOffset is not added. The alpha is applied after the colour,
	 * so it replaces the colour's alpha.
	 */
	public static void drawCenteredText(Canvas c, int x, int y, String text, int color, int size, int alpha)
	{
		textPaint.setTextSize(size);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(color);
		textPaint.setAlpha(alpha);
		c.drawText(text, x, y, textPaint);
	}


	public static void drawMirroredFrame(Canvas c, int px, int py , Frame fr)
	{
		if(fr == null )
			return;
		if( fr.bitmap == null || fr.bitmap.isRecycled() == true)
			return;
		
		int w = fr.bitmap.getWidth();
		int h = fr.bitmap.getHeight();
		
		c.save();
		mFlipMatrix.reset();
		mFlipMatrix.setScale(-1, 1); // odwrocenie
		mFlipMatrix.postTranslate(w + px, py);
		//odbicie lustrzane i przesuniecie o offsetX:
		mFlipMatrix.setScale(-1, 1); // odwrocenie
		mFlipMatrix.postTranslate(px+w - (w+fr.offsetX), fr.offsetY + py);
		
		Paint p2 = new Paint();
		p2.setAntiAlias(true);
		p2.setFilterBitmap(true);
		
		c.drawBitmap(fr.bitmap, mFlipMatrix, p2);
		c.restore();

	}

	public static void drawMirroredFrameAlpha(Canvas c, int px, int py , Frame fr, int alpha)
	{
		if(fr == null )
			return;
		if(fr.bitmap == null || fr.bitmap.isRecycled() == true)
			return;
		
		int w = fr.bitmap.getWidth();
		int h = fr.bitmap.getHeight();
		
		c.save();
		mFlipMatrix.reset();
		mFlipMatrix.setScale(-1, 1); // odwrocenie
		mFlipMatrix.postTranslate(w + px, py);
		//odbicie lustrzane i przesuniecie o offsetX:
		mFlipMatrix.setScale(-1, 1); // odwrocenie
		mFlipMatrix.postTranslate(px+w - (w+fr.offsetX), fr.offsetY + py);
		
		Paint p2 = new Paint();
		p2.setAlpha(alpha);
		p2.setAntiAlias(true);
		p2.setFilterBitmap(true);
		
		c.drawBitmap(fr.bitmap, mFlipMatrix, p2);
		c.restore();

	}

	
	/**
	 * Shows the w by h window of the bitmap that starts at (offX,offY) inside it, placed at (x,y).
	 * For example, offX 32 with w 16 shows bitmap columns 32..47. restore removes the clip.
	 */
	public static void drawBitmapClipped(Canvas c,Bitmap b, int x, int y, int w, int h, int offX, int offY)
	{
		c.save();

		clipRect(c, x, y, w, h);
		if(b != null)
		{
			c.drawBitmap(b, x - offX, y - offY, paint);
		}
		
		c.restore();		
	}
	
	public static void drawBitmapInClip(Canvas c,Bitmap b, int x, int y, int w, int h, int offX, int offY)
	{
		// The current clip bounds are read in local coordinates before the new clip is applied.
		// The restore at the end puts back the clip that was in force at save().
		int oldX = c.getClipBounds().left;
		int oldY = c.getClipBounds().top;
		int oldW = c.getClipBounds().right - oldX;
		int oldH = c.getClipBounds().bottom - oldY;
		
		c.save();
		clipRect(c, x, y, w, h);
		if(b != null)
		{
			c.drawBitmap(b, x - offX, y - offY, paint);
		}
		clipRect(c, oldX, oldY, oldW, oldH);
		c.restore();		
	}

	/**
	 * Uses different markup from drawRichText: '@' switches to atColor, '#' to hashColor and '^'
	 * back to standardColor (not a line break). Only '\n' breaks, with a line height of size+5.
	 * There is no wrapping and no limit, and the font uses the full size.
	 */
	public static void drawRichTextColors(Canvas c,char[]txt,int x, int y, int size, int standardColor, int atColor, int hashColor)
	{
		try
		{
			Paint fontPaint = new Paint();
			fontPaint.setAntiAlias(true);
			fontPaint.setColor(standardColor);
			fontPaint.setTextSize(size);		  
			if(txt == null) return;
			float widths[] = new float[txt.length];
			fontPaint.getTextWidths(txt, 0, txt.length, widths);
			int posX = 0, posY = 0;
			for(int i=0; i< txt.length; i++)
			{
				{
			        if(txt[i] == '@') 			        	fontPaint.setColor(atColor);
					else if(txt[i] == '#')      	 			fontPaint.setColor(hashColor);
					else if(txt[i] == '^') 				fontPaint.setColor(standardColor);
					else if(txt[i] == '\n') 				{posX = 0; posY+=size+5;}// new line
					else
					{
						c.drawText(""+txt[i], x+posX, y+posY, fontPaint);
						posX+=widths[i];	  
					}
				}
			}
		}catch(NullPointerException ex)
		{
			ex.printStackTrace();
			if(txt == null)
				System.out.println("drawChar null");
		}
	}
	
	  public static void drawStatBarSafe(Canvas c, int px, int py, Bitmap frame, Bitmap slider, int slidecurrent)
	  {
		try
		{
		if(frame != null)
			drawBitmapAligned(c, px-65, py,frame, 1, 1);
		c.save();
		// The clip starts identity(12) px right of the frame's left edge (px-65) and 8 px down,
		// with a fixed height of 16. slidecurrent sets the visible width.
		clipRect(c, px-65 + GameView.identity(12) , py+8 , slidecurrent, 16);
		if(slider != null)
			drawBitmapAligned(c, px-65 + GameView.identity(12), py + 8,slider, 1, 1);
		}catch(NullPointerException ex)
		{
			ex.printStackTrace();
			System.out.println("Canvas is :" + c);
			System.out.println("bar is :" + frame);
			System.out.println("stat is :" + slider);
		} finally {
			// restore runs in finally, so the clip is removed even when a NullPointerException is
			// caught.
			c.restore();	
		}
	  }
	}
