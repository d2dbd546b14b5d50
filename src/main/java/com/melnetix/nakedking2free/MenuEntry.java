/*
 * Holds one reward row: the constructor picks its texts from GameView.strPost, apply credits the
 * amount to shared game state and saves, and draw paints the row, dimmed once applied is set.
 */
package com.melnetix.nakedking2free;

import android.graphics.Canvas;

public class MenuEntry {

    public int index;
    public int nameIndex;
    public int effectType;
    public int amount;
    public int row;
    public String label;
    public String valueText;
    boolean applied = false;

    static final byte KIND_GOLD = 0;
    static final byte KIND_ITEMS = 1;
    static final byte KIND_POINTS = 2;


    public MenuEntry(int index, int nameIndex, int effectType, int amount, int row) {
        this.index = index;
        this.nameIndex = nameIndex;
        this.effectType = effectType;
        this.amount = amount;
        this.row = row;
        // The label is strPost[nameIndex+1] and the value text strPost[effectType+5], e.g.
        // effectType 1 reads strPost[6]; an index past the array's end throws
        // ArrayIndexOutOfBoundsException here.
        label = GameView.strPost[nameIndex+1];
        valueText = GameView.strPost[effectType+5];
    }


    public void apply() {
        applied = true;
        if (effectType == KIND_GOLD) {
            GameDataTables.ownedItems[4] += amount;
            GameView.launchCoinEffects();
        }
        else if (effectType == KIND_ITEMS) {
            // Adds to slots 0 to 3. Slot 4 is the one KIND_GOLD uses.
            for (int i=0; i<4; i++)
                GameDataTables.ownedItems[i] += amount;
        }
        else if (effectType == KIND_POINTS) {
            // Points are overwritten, not added: an amount of 50 sets the total to 50 whatever it
            // held before.
            MMain.totalPoints = amount;
        }
        // Saving runs for every effect type, including unknown ones. Gold and items live in the
        // items record, MMain.totalPoints in the game record.
        GameView.writeGame(true);
        GameView.writeItems(true);
    }

    public void draw(Canvas canvas) {
        int color = applied ? 0xffc0c0c0 : 0xffffffff;
        // Rows are 70 pixels apart, so row 2 text is drawn at unitBaseY+74 (-66+140), with label
        // and value 280 pixels apart horizontally.
        Painter.drawTextAligned(canvas, GameView.unitBaseX - 300, GameView.unitBaseY-66+row*70, label, color, 0);
        Painter.drawTextAligned(canvas, GameView.unitBaseX - 20, GameView.unitBaseY-66+row*70, valueText + " X " + amount, color, 0);
        if (applied)
            Painter.drawGrayBitmap(canvas, GameView.unitBaseX+285, GameView.unitBaseY-70+row*70, GameView.numberImages[46], .8f, 0, 2);
        else
            Painter.drawAlignedScaledBitmap(canvas, GameView.unitBaseX+285, GameView.unitBaseY-70+row*70, GameView.numberImages[46], 1.0f, 0, 2);
    }
}
