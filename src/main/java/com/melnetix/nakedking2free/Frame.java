package com.melnetix.nakedking2free;

import android.graphics.Bitmap;

/**
 * One sprite cell: a bitmap and the offset that Painter adds to the draw position
 * (MMain builds it with the negated anchor, so the anchor lands on x, y).
 */
public class Frame {

	public Bitmap bitmap;
	public int offsetX;
	public int offsetY;

	public Frame(Bitmap bitmap, int offsetX, int offsetY) {
		this.bitmap = bitmap;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
