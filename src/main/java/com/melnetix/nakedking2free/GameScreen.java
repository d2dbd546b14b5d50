/*
 * Keeps a game screen's state: bitmap sets, three tile grids with byte buffers, unit and enemy
 * arrays, and a pause-aware seconds timer. A few small methods change that state in place: they
 * reorder or unhide units, count frames, start a shake and store mode, game and network values.
 * When the surface is destroyed, the bitmaps are recycled first, and the finally block then always
 * calls releaseArrays to drop the remaining references.
 */
package com.melnetix.nakedking2free;
import android.graphics.Bitmap;

public class GameScreen extends Screen {
	static byte mode2;
	Bitmap[] bitmapsB;
	Bitmap frameBitmap2;
	Bitmap[] tileBitmaps;
	Bitmap[] overlayBitmaps;
	MMain game2;
	int frameCount2;
	int deathCount;
	boolean paused;
	int dCount;
	byte vibrating;
	int vibTime;
	int tCount;
	Tile[][] gridA;
	Tile[][] gridB;
	Tile[][] gridC;
	byte[] bufferA;
	byte[] bufferB;
	byte[] bufferC;
	int startSec;
	int pauseSec;
	int pausedTotal;
	int curSec;
	SpriteAnimator[] animations;
	int hCount;
	int gCount;
	Actor[] slots;
	public byte netData;
	BossUnit[] units;
	Unit[] enemies;
	Unit enemy;
	Fighter player;
	Item[] items;
	Layer[] layers;
	Effect[] effects;
	Building[] boardCells;
	Bitmap[] bitmapsA;
	Bitmap[] faceImages;
	Bitmap[] attackBitmaps;
	Bitmap[] effectImages;
	Bitmap[] bitmapsB2;
	Bitmap[] hudBitmaps = null;
	char[] curDialog = null;

	// Single pass that moves each active unit whose state slot 10 is 2 one place toward the front
	public void sortUnits() {
		// The walk runs from the back. A unit swapped into q-1 is checked again on the next pass,
		// so a flagged unit keeps moving forward until an earlier slot stops the loop or it
		// reaches index 0.
		for (int q = gCount - 1; q > 0; q--) {
			if (units[q] != null)
				if (units[q].active) {
					if (units[q].stats[10] == 2) {
						BossUnit e2;
						SpriteAnimator e3;
						e2 = units[q];
						e3 = units[q].animator;
						units[q] = units[q - 1];
						units[q].animator = units[q - 1].animator;
						units[q - 1] = e2;
						units[q - 1].animator = e3;
					}
				}
		}
	}

	public void stopUnits() {
		for (int b = 0; b < gCount; b++) {
			if (units[b] != null)
				if (units[b].active) {
					units[b].animator.setHidden(false);
				}
		}
	}

	public void tick() {
		// Only the first call after paused was cleared sets paused and resets deathCount; every
		// call counts a frame.
		if (paused == false) {
			paused = true;
			deathCount = 0;
		}
		frameCount2 += 1;

	}

	public void setGameMode(byte b) {
		mode2 = b;
	}

	public void setMain(MMain game) {
		game2 = game;
	}

	public void setNetData(int xx) {
		// Stores the value offset by 21 and cut to a byte, so 25 is stored as 4.
		netData = (byte) (xx - 21);
	}

	@Override
	public void setTimer(int slot) {
		// Whole seconds shared by every case. Example: start at 100, case 2 at 130, case 3 at 140
		// gives pausedTotal 10, so case 1 at 150 gives curSec 40.
		int tempSec = (int) (System.currentTimeMillis()) / 1000;
		switch (slot) {
		case 0:
			startSec = (int) (System.currentTimeMillis()) / 1000;
			curSec = 0;
			pausedTotal = 0;
			pauseSec = 0;
			break;
		case 1:
			curSec = (tempSec - startSec) - pausedTotal;
			break;
		case 2:
			pauseSec = tempSec;
			break;
		case 3:
			int p2 = pausedTotal;
			// Adds the pause length to the total, so case 2 must come before case 3 or pauseSec is
			// stale.
			pausedTotal = (p2 + tempSec) - pauseSec;
			break;
		}
	}

	public void setVib(byte typeOfShake) {
		// A new shake starts only when none is running (-1); type 3 always replaces the current
		// one and restarts its time.
		if (vibrating == -1 || typeOfShake == 3) {
			vibrating = typeOfShake;
			vibTime = 0;
		}
	}

	@Override
	public void onSurfaceDestroyed() {
		try {
			if (tileBitmaps != null)
				for (int b = 0; b < tileBitmaps.length; b++) {
					if (tileBitmaps[b] != null) {
						tileBitmaps[b].recycle();
					}
				}
			if (attackBitmaps != null)
				for (int b = 0; b < attackBitmaps.length; b++) {
					if (attackBitmaps[b] != null) {
						attackBitmaps[b].recycle();
					}
				}
			if (bitmapsA != null)
				for (int b = 0; b < bitmapsA.length; b++) {
					if (bitmapsA[b] != null) {
						bitmapsA[b].recycle();
					}
				}
			if (effectImages != null)
				for (int b = 0; b < effectImages.length; b++) {
					if (effectImages[b] != null) {
						effectImages[b].recycle();
					}
				}
			if (bitmapsB2 != null)
				for (int b = 0; b < bitmapsB2.length; b++) {
					if (bitmapsB2[b] != null) {
						bitmapsB2[b].recycle();
					}
				}

			if (faceImages != null)
				for (int b = 0; b < faceImages.length; b++) {
					if (faceImages[b] != null) {
						faceImages[b].recycle();
					}
				}
			if (bitmapsB != null)
				for (int b = 0; b < bitmapsB.length; b++) {
					if (bitmapsB[b] != null) {
						bitmapsB[b].recycle();
					}
				}

			if (frameBitmap2 != null)
				frameBitmap2.recycle();

			// Recycling stops at the first exception, but the finally block still runs
			// releaseArrays.
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
			releaseArrays();
		}

	}

	public void releaseArrays() {
		curDialog = null;
		layers = null;
		try {

			if (overlayBitmaps != null)
				for (int q = 0; q < overlayBitmaps.length; q++) {
					if (overlayBitmaps[q] != null) {
						overlayBitmaps[q] = null;
					}
				}
			if (hudBitmaps != null) {
				for (int q = 0; q < hudBitmaps.length; q++) {
					if (hudBitmaps[q] != null) {
						hudBitmaps[q] = null;
					}
				}
			}

			if (slots != null) {
				// Assumes slots holds at least three entries.
				for (int q = 0; q < 3; q++) {
					slots[q] = null;
				}
				slots = null;
			}

			// These loops are bounded by the counters dCount, hCount, gCount and tCount, not by
			// the array lengths. Enemies and units are destroyed, and cells released, before their
			// references are dropped.
			for (int q = 0; q < dCount; q++) {

				animations[q] = null;
			}
			for (int q = 0; q < hCount; q++) {
				if (enemies[q] != null) {
					enemies[q].destroy();
				}
				enemies[q] = null;

			}
			for (int q = 0; q < gCount; q++) {
				if (units[q] != null) {
					units[q].destroy();
				}
				units[q] = null;

			}
			for (int q = 0; q < tCount; q++) {
				if (boardCells[q] != null) {
					boardCells[q].release();
				}
				boardCells[q] = null;

			}
			gridA = null;
			bufferA = null;

			gridB = null;
			bufferB = null;

			gridC = null;
			bufferC = null;

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			System.gc();

		}

	}


}
