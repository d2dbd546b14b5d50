/*
 * Builds and draws a monster info card. The constructor maps monsterId to a row of the name, help
 * and stat tables and prebuilds the stat text lines. draw renders the small card on every call,
 * plus a dimmed full-screen detail view while state is STATE_ACTIVE. advance moves state from NONE
 * to ACTIVE to DONE.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class StatusPanel {
	Bitmap portrait, frame, header, glow, badge;
	byte state;
	int index;
	String title, subtitle;
	String[] lines;
	static final byte STATE_NONE = 0;
	static final byte STATE_ACTIVE = 1;
	static final byte STATE_DONE = 2;
	int animTick, lineCount;
	int monsterId;

	public StatusPanel(int index, int monsterId, Bitmap portrait, Bitmap frame, Bitmap glow,
			Bitmap header, Bitmap badge) {
		this.index = index;
		this.monsterId = monsterId;
		this.portrait = portrait;
		this.frame = frame;
		this.glow = glow;
		this.header = header;
		this.badge = badge;
		// Ids below 49 subtract 23 and the rest subtract 30. For example, 30 maps to row 7 and 55
		// to row 25.
		int i = (monsterId < 49) ? monsterId - 23 : (monsterId - 30);
		this.title = GameView.strMonName[i];
		this.subtitle = GameView.strMonHelp[i];
		byte[] arr = GameDataTables.monsterStatLines[i];
		lineCount = arr.length;
		lines = new String[lineCount];
		for (int j = 0; j < lineCount; j++) {
			int x = arr[j];
			// The first three lines pair a label with a value found at offset 3 in strUnitStat.
			// For example, arr[0]=1 gives "-" + strUnitStat[0] + " : " + strUnitStat[4]. Later
			// lines show strUnitStat[x+7] alone.
			if (j < 3)
				lines[j] = "-" + GameView.strUnitStat[j] + " : "
						+ GameView.strUnitStat[x + 3];
			else
				lines[j] = "-" + GameView.strUnitStat[x + 7];
		}
		state = STATE_NONE;
	}

	public void advance() {
		this.state++;
	}

	public void draw(Canvas c, int x, int y) {
		animTick++;
		Painter.drawAlignedScaledBitmap(c, x, y, frame, 1.0f, 0, 0);
		Painter.drawMonsterPortrait(c, monsterId, x, y - 30, 0.6f, false);
		// The glow pulses in scale from 1.0 up to 1.045, repeating every 10 draws.
		float f = 1 + (animTick % 10) * 0.005f;
		Painter.drawAlignedScaledBitmap(c, x, y, glow, f, 0, 0);
		if (state == STATE_ACTIVE) {
			Painter.fillRectAlpha(c, 0, 0, MMain.screenWidth, MMain.screenHeight, 0xff000000,
					100);
			Painter.drawAlignedScaledBitmap(c, GameView.unitBaseX,
					GameView.unitBaseY, GameView.numberImages[55], 1.8f, 0, 0);
			Painter.drawAlignedScaledBitmap(c, GameView.unitBaseX,
					GameView.unitBaseY - 200, this.header, 1.3f, 0, 0);
			Painter.drawAlignedScaledBitmap(c, GameView.unitBaseX - 240,
					GameView.unitBaseY + 80, this.badge, 1.5f, 0, 2);
			Painter.drawAlignedScaledBitmap(c, GameView.unitBaseX - 240,
					GameView.unitBaseY + 40, this.portrait, 1.2f, 0, 2);
			Painter.setTextSize(38);
			Painter.drawTextAligned(c, GameView.unitBaseX,
					GameView.unitBaseY - 100, this.title, 0xffb23c01, 0);
			Painter.drawMultilineText(c, this.subtitle,
					GameView.unitBaseX + 100, GameView.unitBaseY - 60, 24,
					0xffb2b2b1, true);
			Painter.setTextSize(23);
			// Two columns: even j at unitBaseX-320 and odd j at unitBaseX+40, rows 40 apart. For
			// example, j=3 lands at (unitBaseX+40, unitBaseY+180).
			for (int j = 0; j < lineCount; j++)
				Painter.drawTextAligned(c, GameView.unitBaseX - 320 + j % 2
						* 360, GameView.unitBaseY + 140 + j / 2 * 40,
						this.lines[j], 0xffed7102, 0);
			Painter.drawBitmapAligned(c, GameView.unitBaseX + 360,
					GameView.unitBaseY - 220, GameView.numberImages[44], 0, 2);
		}
	}
}
