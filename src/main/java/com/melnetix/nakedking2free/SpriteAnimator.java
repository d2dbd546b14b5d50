package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws one frame from cells at posX/posY. The flippable flag picks which branch of draw runs: the
 * first constructor sets it true, and the second takes it as a parameter.
 */
public class SpriteAnimator {
    int posX;
    int posY;
    boolean facingRight;
    boolean visible;
    boolean flippable;
    int currentFrame;
    /**
     * -1 means no tint pass. Both constructors and setTint(false) set it to -1.
     */
    int tintColor;
    int tintSize;
    /**
     * Opacity for the non-flippable path, starting at 255. Each draw call lowers it by fadeStep,
     * and setVisible restores it to 255.
     */
    int alpha = 255;
    int fadeStep;
    int delay;
    int frameWidth;
    int frameHeight;
    byte mode;
    /**
     * Fixed alpha used by the translucent draws in place of alpha, so translucent does not animate.
     */
    final int translucentAlpha = 100;
    boolean translucent = false;
    boolean hidden;
    int frameIndex;
    Bitmap[] frames;
    Frame[] cells = null;
    int endX;
    int spacing;
    int tintTimer;
    int offsetX;
    int offsetY;

    public static void init() {
        return;
    }


    public void setCurrentFrame(int frame){
        currentFrame = frame;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void draw(Canvas canvas) {
        // An out-of-range frame index draws nothing. The check reads cells.length, so cells must
        // be non-null.
        if (cells.length <= currentFrame) return;
        Frame frame = cells[currentFrame];
        // Drawing needs visible set and hidden clear. The bounds check above runs first either
        // way.
        if (!visible || hidden) return;
        if (flippable) {
            if (facingRight) {
                if (translucent) {
                    // With translucent on, the tint pass is skipped.
                    Painter.drawFrameAlpha(canvas, posX, posY , frame, translucentAlpha);
                }
                else {
                    Painter.drawFrame(canvas, posX, posY, frame);
                    // The tint is drawn after the base frame so it lands on top. It passes true
                    // here and false in the other branch.
                    if (tintColor != -1)
                        Painter.drawFrameTinted(canvas, posX, posY, frame, tintColor, true);
                }
            }
            else {
                if (translucent) {
                    Painter.drawMirroredFrameAlpha(canvas, posX, posY, frame, translucentAlpha);
                }
                else {
                    Painter.drawMirroredFrame(canvas, posX , posY, frame);
                    if (tintColor != -1)
                        Painter.drawFrameTinted(canvas,posX, posY, frame, tintColor, false);
                }
            }
        }
        else {
            // A fadeStep of 0 draws fully opaque and leaves alpha untouched. A negative fadeStep
            // draws nothing at all.
            if (fadeStep == 0) {
                Painter.drawFrame(canvas, posX, posY, frame);
            }
            else if (fadeStep > 0) {
                // Alpha drops once per draw call, so the fade speed follows the frame rate. With
                // fadeStep 15 starting at 255, calls draw at 240, 225 down to 15; the 17th call
                // reaches 0 and stops drawing. Alpha keeps falling on later calls until setVisible
                // resets it.
                alpha -= fadeStep;
                if (alpha > 0)
                    Painter.drawFrameAlpha(canvas, posX, posY, frame, alpha);
            }
        }
    }

    /**
     * Flippable-path sprite. frameWidth, frameHeight, delay, fadeStep and spacing all stay 0.
     */
    public SpriteAnimator(Frame[] frames, boolean facingRight) {
        this.cells = frames;
        visible = true;
        flippable = true;
        this.facingRight = facingRight;
        tintColor = -1;
    }

    /**
     * Non-flippable sprite unless flippable is passed true. cells must hold at least one frame,
     * because the size is read from cells[0]. endX is width plus gap, for example 64 + 8 = 72.
     */
    public SpriteAnimator(Frame[] cells, int gap, boolean visible, int delay, boolean flippable, int fade) {
        this.cells = cells;
        // setVisible also resets alpha to 255.
        this.setVisible(visible);
        this.delay = delay;
        this.flippable = flippable;
        this.currentFrame = 0;
        frameWidth = cells[0].bitmap.getWidth();
        frameHeight = cells[0].bitmap.getHeight();
        endX = frameWidth + gap;
        this.spacing = 20;
        this.fadeStep = fade;
        alpha = 255;
        tintColor = -1;
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
    }

    /**
     * Turning on sets tintColor and tintSize but leaves tintTimer alone. Turning off
     * clears both tintColor and tintTimer.
     */
    public void setTint(boolean on, int color, int size) {
        if (on) {
            tintColor = color;
            tintSize = size;
        }
        else {
            tintColor = -1;
            tintTimer = 0;
        }
    }

    /**
     * Indexes frames by frameIndex, independent of cells and currentFrame, which draw uses.
     */
    public Bitmap getFrame() {
        return frames[frameIndex];
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void setFacingRight(boolean facingRight) {
        this.facingRight = facingRight;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * Resetting alpha here restarts a fade that has already run out.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        alpha = 255;
    }

    public void addOffsetX(int x) {
        offsetX += x;
    }

    public int getPosX() {
        return posX;
    }

    public void addOffsetY(int y) {
        offsetY += y;
    }

    public void setHidden(boolean hide) {
        hidden = hide;
    }

    public void setPosX(int x) {
        posX = x;
    }

    public void setPosY(int y) {
        posY = y;
    }

    public void movePosX(int x) {
        posX += x;
    }

    public void movePosY(int y) {
        posY += y;
    }

}
