/*
 * Runs the title menu and three scripted scenes in one view. onEnter resets the menu flags and,
 * from its entry code, calls initScene or setupCutScene. update advances timers, walkers, server
 * replies and the option-panel slide once per frame. drawBackground paints whatever drawMode and
 * screenState select. onTouchEvent and handleKey turn input into state changes, and many taps are
 * forwarded to handleKey as keys 8, 9, MENU or BACK, so popups answer touch and keys through one
 * path. Server replies are polled: update checks requestPending and serverReply each frame and
 * parses them into entries or saveData.
 */
package com.melnetix.nakedking2free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Title menu plus the scripted scenes. drawMode picks what is drawn and updated: 0 and 1 are the
 * menu (1 with the option panel open), and 2, 3 and 4 are the scenes set up by setupCutScene. Within
 * the menu, screenState picks the page or overlay.
 */
public class MenuView extends GameView{
	/**
	 * Size of the particles array built in onEnter. Particle i uses particleBitmaps[i % 3], so the
	 * three loaded effect images repeat ten times each.
	 */
	static final int PARTICLE_COUNT = 30;
	static final byte PHASE_NONE = 0;
	static final byte PHASE_INTRO = 1;
	static final byte PHASE_TITLE = 2;
	static final byte PHASE_BATTLE = 3;
	static final byte PHASE_RESULT = 4;
	static final byte SCENE_INTRO = 0;
	static final byte SCENE_PROLOGUE = 1;
	static final byte SCENE_ENDING = 2;
	static final byte KIND_THREE = 3;
	static final byte KIND_FOUR = 4;
	static final byte KIND_FIVE = 5;
	static final byte KIND_SIX = 6;
	static final byte KIND_SEVEN = 7;
	static final byte KIND_EIGHT = 8;
	static final byte MODE_DEFAULT = 0;
	
	static final byte STAGE_FIRST = 0;
	static final byte STAGE_SECOND = 1;
	static final byte STAGE_THIRD = 2;
	
	static final byte TYPE_ONE = 1;
	static final byte TYPE_TWO = 2;
	static final byte TYPE_THREE = 3;
	
	static final byte SHAPE_ZERO = 0;
	static final byte SHAPE_ONE = 1;
	static final byte SHAPE_TWO = 2;
	
	/**
	 * initScene builds exactly this many menu walkers. The menu draw and update loops, and the
	 * ending scene's update loop, also run to this count, so the ending's six sprites match it.
	 */
	static final int WALKER_COUNT = 6;
	
	static final byte SIDE_LEFT = 0;
	static final byte SIDE_RIGHT = 1;
	
	static final byte PICK_NONE = 0;
	static final byte PICK_ONE = 1;
	
	/**
	 * Built from the constants above, so its values are 0, 1, 3 and 4.
	 */
	static final byte[] LOOKUP_TABLE = {SCENE_INTRO,SCENE_PROLOGUE,KIND_THREE,KIND_FOUR};
	
	
	/**
	 * Characters of the dialog line being typed. charIndex counts how many are shown, and
	 * handleKey treats charIndex >= length as a finished line.
	 */
	char[] dialogChars;
	/**
	 * Set by setupCutScene to the line set of the chosen scene; lineIndex indexes into it.
	 */
	String[] dialogLines;
	Bitmap[] particleBitmaps;

	int lineIndex;
	int introStep;
	/**
	 * panelHeight is the visible height of the option panel, animated toward panelMaxHeight or
	 * below zero by slideState in update.
	 */
	int panelMaxHeight;
	int panelHeight;
	/**
	 * Rises by 5 up to identity(70) while glowing is true, and falls by 10 down to 0 otherwise.
	 */
	int glowLevel;

	/**
	 * Last kind chosen in initScene. The next initScene uses it for its first frame load before
	 * the walker loop picks new kinds.
	 */
	int monsterKind;
	int lastMonster;

	/**
	 * Scratch values for the next SpriteAnimator: start x and whether it starts moving.
	 */
	int spawnX;
	boolean spawnMoving;

	/**
	 * Help tab: 0 shows game help, 1 monster help and 2 tips. Each tab keeps its own page counter
	 * below.
	 */
	int tabIndex;
	int helpPage;
	int monsterPage;
	int tipPage;
	Bitmap[] helpImages;

	/**
	 * Copied from the first four-int group of a getpost reply. parseGetPost sets firstIndex to -1
	 * before parsing.
	 */
	int firstIndex;
	int firstNameIndex;
	int firstEffectType;
	int firstAmount;
	int entryCount;

	/**
	 * One MenuEntry per four-int group of the getpost reply, drawn and tapped on page 6.
	 */
	MenuEntry[] entries;
	boolean glowing;
	/**
	 * Menu page shown by drawBackground: 0 main, 1 mode options, 2 slot choice, 3 help, 4 data, 5
	 * event, 6 posts, 7 map, 8 build.
	 */
	byte screenState;
	/**
	 * 0 grows the option panel, 1 shrinks it and then acts on the selection, and -1 leaves it
	 * still.
	 */
	byte slideState;
	/**
	 * 0 title, 1 title with option panel, 2 intro scene, 3 prologue scene, 4 ending scene.
	 */
	byte drawMode;
	/**
	 * Step inside scenes 3 and 4: 0 before the dialog, 1 typing the dialog, 2 after the last line.
	 */
	byte subPhase;
	/**
	 * Row chosen on the main panel. When the panel finishes closing, update switches on this
	 * value.
	 */
	int selectedRow;
	int mapOffset;
	/**
	 * Row chosen on page 1. It decides which battle mode or page follows the slide.
	 */
	int selectedOption;
	/**
	 * Row highlighted on page 2. A second tap on the same row confirms it.
	 */
	int highlightSlot;
	int lastSelected;
	/**
	 * Set in onEnter to 2 main rows and 3 sub rows, which bounds the drawing and tap loops.
	 */
	int optionCount;
	int subOptionCount;
	/**
	 * Frame counter reset by initScene and setupCutScene. It drives the walker script, the title
	 * bounce and the 20-tick wait before the panel may open.
	 */
	int tick;
	int charIndex;

	SpriteAnimator[] animators;

	/**
	 * Index of the post entry whose claim request 11 is pending. update marks that entry applied
	 * on a reply of "1".
	 */
	int selectedEntry;
	/**
	 * Set to 2 or 3 by the data-page buttons and passed to sendGiftRequest when popup 21 is
	 * confirmed.
	 */
	byte giftRequestCode;
	/**
	 * True while the map shows the stage-tile grid of the selected chapter.
	 */
	boolean detailOpen;
	/**
	 * Map page: 0 is the chapter map and 1 is the boss map.
	 */
	byte pageMode;
	int selectedNode;
	/**
	 * Number of non-zero chapterOpen entries, counted by openMap. Drawing and tapping cap it at 7.
	 */
	int unlockedCount;
	/**
	 * 0 shows the build cost and progress toward it, and 1 counts buildTicks to 100 while
	 * building.
	 */
	byte buildMode;
	int buildTicks;
	/**
	 * Working copy of MMain.buildPoints for the build page. It is written back only when a build
	 * completes.
	 */
	int coinTotal;
	Bitmap[] buildImages;
	/**
	 * Ints from a restore reply (31) or load reply (22). Null means no record, which makes the
	 * data page show its request buttons instead of a record summary.
	 */
	int[] saveData;

	/**
	 * True when the record came through the restore path. It selects the summary layout and
	 * whether confirming uses popup 23 or 31.
	 */
	boolean restoreMode;

	/**
	 * Number of scene sprites set by setupCutScene. The scene draw loops run to it.
	 */
	int spriteCount;
	/**
	 * Frame counter for scene steps. It lines up dialog timing in scene 2 and grows the letterbox
	 * bars in scenes 3 and 4.
	 */
	int frameTicks;
	
	Bitmap kingImage;

	SpriteEffect2[] particles;
	Frame[] monsterFrames;
	Bitmap[] backPanels;
	Bitmap[] panelImages;
	Bitmap[] modeImages;
	Bitmap[] titleImages;

	/**
	 * Which of the four bottom-bar icons are shown and tappable. onEnter sets them from
	 * MMain.stagesCleared.
	 */
	boolean[] iconUnlocked = new boolean[4];
	/**
	 * Vertical offset of the title images, set by the bounce script in drawBackground.
	 */
	int titleOffset = 0;

	/**
	 * rowFlags holds one flag per main-panel row, and the code keeps exactly one of them true
	 * after each selection.
	 */
	boolean[] rowFlags;
	boolean[] subFlags;
	boolean[] choiceFlags;
	boolean[] slotFlags;
	boolean[] pageFlags;
	/**
	 * True only while onTouchEvent is handling an event.
	 */
	boolean touchActive;

	
	public MenuView(Context context){
		super(context);
		// Row 0 starts selected. onEnter and initScene reset these flags again on each entry.
		rowFlags = new boolean[]{
			true,false
		};
		subFlags = new boolean[]{
			true,false,false
		};
		choiceFlags = new boolean[]{
			false,true,false
		};
		slotFlags = new boolean[]{
			true,false,false,false
		};
		pageFlags = new boolean[]{
			true,false,false
		};
		touchActive = false;
	}


	/**
	 * Any earlier entries are dropped and the post page opens before parsing. A failed parse
	 * therefore shows the page empty, with firstIndex left at -1.
	 */
	private void parseGetPost(){
		firstIndex = -1;
		screenState = 6;
		entries = null;
		entryCount = 0;
		try{
			// serverReply must be a JSON object whose "getpost" key holds a flat int array. Fewer
			// than four values make getInt(3) throw, so entries stays null and entryCount stays 0.
			JSONArray json = new JSONObject(serverReply).getJSONArray("getpost");
			firstIndex = json.getInt(0);
			firstNameIndex = json.getInt(1);
			firstEffectType = json.getInt(2);
			firstAmount = json.getInt(3);
			// The array is read in groups of four ints, and a partial trailing group is ignored.
			// For example, 10 values give 2 entries. The first group also fills firstIndex,
			// firstNameIndex, firstEffectType and firstAmount.
			entryCount = json.length() / 4;
			if(entryCount>0){
				entries = new MenuEntry[entryCount];
				for(int i=0; i<entryCount; i++){
					// Entry i takes the four ints starting at index i*4, plus its position i.
					entries[i] = new MenuEntry(json.getInt(i*4), json.getInt(i*4+1), json.getInt(i*4+2), json.getInt(i*4+3), i);
				}
			}
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	/**
	 * Clearing saveData makes page 4 draw and accept its request buttons rather than a record
	 * summary.
	 */
	private void openDataPage() {
		screenState = 4;
		saveData = null;
	}

	/**
	 * Page 5 draws MMain.eventNotice, and a tap on rect 54 returns to page 0.
	 */
	private void openEventPage() {
		screenState = 5;
	}


	private void parseRestore(){
		saveData = null;
		try{
			// The array is allocated before parsing. A reply shorter than 31 leaves the tail at
			// zero, and a longer one throws in the loop and ends as null.
			saveData = new int[31];
			JSONArray json = new JSONObject(serverReply).getJSONArray("restore");
			for(int i=0; i<json.length(); i++){
				saveData[i] = json.getInt(i);
			}
		}catch(Exception e){
			// On any parse failure saveData returns to null, so page 4 falls back to its buttons.
			System.out.println(e);
			saveData = null;
		}
	}
	
	private void parseLoad(){
		saveData = null;
		try{
			// Sized for 22 values. Shorter replies leave zeros and longer ones throw and end as
			// null, as in parseRestore.
			saveData = new int[22];
			JSONArray json = new JSONObject(serverReply).getJSONArray("load");
			for(int i=0; i<json.length(); i++){
				saveData[i] = json.getInt(i);
			}
		}catch(Exception e){
			System.out.println(e);
			saveData = null;
		}
	}
	
	
	public void openHelp(){
		// Help opens only from the main page. Every opening resets the three page counters and
		// reloads the help images that tab 0 indexes by helpPage.
		if(screenState == 0){
			screenState = 3;

			tabIndex = 0;
			helpPage = 0;
			monsterPage = 0;
			tipPage = 0;

			helpImages = MMain.loadBitmapsFromNames(GameResources.monFiles);
		}
	}


	public void setupCutScene(byte kind){
		subPhase = STAGE_FIRST;
		lineIndex = 0;
		charIndex = 0;
		frameTicks = 0;

		// Sprites and title images of the previous scene are released, and a collection is
		// requested before the new scene loads its bitmaps.
		animators = null;
		monsterFrames = null;
		titleImages = null;

		System.gc();

		tick = 0;

		// The kind selects drawMode, the dialog lines and the sprite count: intro 2, prologue 1,
		// ending 6. Any other kind keeps the previous drawMode and spriteCount.
		if(kind == SCENE_INTRO){
			drawMode = 2;
			dialogLines = strDialog0;
			spriteCount = 2;
		}else if(kind == SCENE_PROLOGUE){
			drawMode = 3;
			spriteCount = 1;
			dialogLines = strDialog1;
		}else if(kind == SCENE_ENDING){
			drawMode = 4;
			spriteCount = 6;
			dialogLines = strDialog2;
		}
		
		animators = new SpriteAnimator[spriteCount];

		// The intro and the ending use background set 6 and the prologue uses set 7.
		backPanels = new Bitmap[2];
	
		
		if(kind == SCENE_INTRO){
			for(int i=0;i<2;i++){
				backPanels[i] = MMain.loadBitmap(GameResources.bgMapFiles[6][i]);
			}
			
			kingImage = MMain.loadBitmap("mon_m61_1");

			
            monsterFrames = MMain.createSpritesFromPrefix("mon_m1_", GameDataTables.characterFrameOffsets[1], 6);
            animators[0] = new SpriteAnimator(monsterFrames, true);
			animators[0].setCurrentFrame(0);
			// Sprite 0 starts 300 px left of unitBaseX and sprite 1 at MMain.viewportSpan, the
			// right edge, so each has room to walk in.
			animators[0].setPosX(unitBaseX - 300);
			animators[0].setPosY(GameConstants.groundY);

            monsterFrames = MMain.createSpritesFromPrefix("mon_m22_", GameDataTables.characterFrameOffsets[22], 6);
            animators[1] = new SpriteAnimator(monsterFrames, true);
			animators[1].setCurrentFrame(0);
			animators[1].setPosX(MMain.viewportSpan);
			animators[1].setPosY(GameConstants.groundY);
		}else if(kind == SCENE_PROLOGUE){
			for(int i=0;i<2;i++){
				backPanels[i] = MMain.loadBitmap(GameResources.bgMapFiles[7][i]);
			}
			kingImage = MMain.loadBitmap("mon_m61_0");

            monsterFrames = MMain.createSpritesFromPrefix("mon_m1_", GameDataTables.characterFrameOffsets[1], 2);
        	// The walker starts at x -100 and, during update's 40 entry ticks at 10 px a tick,
        	// ends near x 300.
        	spawnX = unitBaseX + playWidth / 4;
        	animators[0] = new SpriteAnimator(monsterFrames, false);
			animators[0].setPosX(-100);
			animators[0].setPosY(GameConstants.groundY);
		}else if(kind == SCENE_ENDING){
			for(int i=0;i<2;i++){
				backPanels[i] = MMain.loadBitmap(GameResources.bgMapFiles[6][i]);
			}

            monsterFrames = MMain.createSpritesFromPrefix("mon_m62_", GameDataTables.characterFrameOffsets[62], 2);
            animators[0] = new SpriteAnimator(monsterFrames, true);
			animators[0].setCurrentFrame(0);
			animators[0].setPosX(0);
			animators[0].setPosY(GameConstants.groundY);

            monsterFrames = MMain.createSpritesFromPrefix("mon_m1_", GameDataTables.characterFrameOffsets[1], 2);
			for(int i=1;i<spriteCount;i++){
	        	// Walkers 1 to 5 start off-screen left in a 100 px queue: i=1 gives -300 and i=5
	        	// gives -700.
	        	spawnX = -200 - i*100;
				animators[i] = new SpriteAnimator(monsterFrames, true);
				animators[i].setPosX(spawnX);
				animators[i].setPosY(GameConstants.groundY);
			}
		}
		
		// The animators now hold the frames, so the shared field is cleared before the second
		// collection request.
		monsterFrames = null;
		
		System.gc();
	}


	@Override
	public void onEnter(int entryCode){
		
		// The row selection is reset before the entry code runs. initScene sets it again for the
		// menu paths.
		selectedRow = 0;
		for(int i=0;i<rowFlags.length;i++){
			rowFlags[i] = false;
		}
		rowFlags[selectedRow] = true;
		
        optionCount = 2;
        subOptionCount = 3;

		// Overlays left by the previous view are cleared before this view draws.
		GameView.clearOverlays();

		// entryCode -1 opens the menu. With stagesCleared 0 it selects row 0, otherwise row 1.
		if(entryCode == -1){
			if(MMain.stagesCleared == 0){
				initScene(0);
			}else{
				initScene(1);
				// Popup 4 is opened only when backupPending was already set before this entry.
				if(MMain.backupPending){
					openPopup(4, (byte)0);
				}
				// backupPending is set on every menu entry after the first clear and saved through
				// writeOptions(true). A reply of "1" to request 12 in update clears it again.
				MMain.backupPending = true;
				writeOptions(true);
			}
			
		}else if(entryCode == 0){
			// Entry code 0 plays the prologue, 1 sends request 12 and plays the ending, and 2
			// returns to the menu on row 1.
			this.setupCutScene(SCENE_PROLOGUE);
			
		}else if(entryCode == 1){
			// Request 12 needs no visible answer: update drops it silently after 11 frames without
			// a reply.
			game.request((byte)12, new String[]{null,null,null});
			this.setupCutScene(SCENE_ENDING);

		}else if(entryCode == 2){
			initScene(1);
			if(MMain.stagesCleared>9){
				game.request((byte)12, new String[]{null,null,null});
			}
		}

		// Particles are rebuilt on every entry, which replaces any set left from an earlier entry.
		particles = new SpriteEffect2[PARTICLE_COUNT];
		particleBitmaps = MMain.loadBitmapsFromNamesRange(GameResources.effectFiles, 14, 3);
		for(int i=0;i<PARTICLE_COUNT;i++){
			particles[i] = new SpriteEffect2(particleBitmaps[i%3], (byte)7);
		}

		for(int i=0;i<iconUnlocked.length;i++){
			iconUnlocked[i] = false;
		}
		// Icon 2 is always unlocked. Icon 3 unlocks when stagesCleared > 0, and icons 0 and 1 unlock
		// when stagesCleared > 9.
		iconUnlocked[2] = true;
		if(MMain.stagesCleared > 0){
			iconUnlocked[3] = true;
			if(MMain.stagesCleared > 9){
				iconUnlocked[0] = true;
				iconUnlocked[1] = true;
			}
		}


		// Menu music is started with playMusicIfOn, which is given the level 0.5f.
		soundPlayer.playMusicIfOn(0, true, 0.5f);
	}


	@Override
	public void drawBackground(Canvas canvas){
		
		// Modes 0 and 1 share all menu drawing. Mode 1 adds the option panel clipped to
		// panelHeight.
		if(drawMode == 1 || drawMode == 0){
			Painter.fillRectColor(canvas, playLeft, playTop, playWidth, playHeight, -4337912);

			if(backPanels != null){
				// Panel 0 is anchored at playTop and panel 1 at playTop + playHeight, each drawn
				// twice at scale 2 with alignment codes 2 and 1.
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop, backPanels[0], 2.0f, 2, 1);
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop, backPanels[0], 2.0f, 1, 1);
				
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop+playHeight, backPanels[1], 2.0f, 2, 2);
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop+playHeight, backPanels[1], 2.0f, 1, 2);
			}

    		if(screenState == 0){
        		Painter.drawBitmapAligned(canvas, unitBaseX-630, unitBaseY - 350, numberImages[53], 1, 1);
    		}
    		
    		// Sound and music buttons: uiOpImages[2] is laid over a button while its setting is
    		// off. Rects 21 and 22 in onTouchEvent toggle them.
    		Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 320, unitBaseY - 360, uiOpImages[3], 1.0f, 0, 1);
    		Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 480, unitBaseY - 340, uiOpImages[0], 1.2f, 0, 1);
    		if(!MMain.soundOn)
    			Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 480, unitBaseY - 310, uiOpImages[2], 1.0f, 0, 1);
    		Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 590, unitBaseY - 340, uiOpImages[1], 1.2f, 0, 1);
    		if(!MMain.musicOn)
    			Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 590, unitBaseY - 310, uiOpImages[2], 1.0f, 0, 1);

			// Title animation: ticks 11..15 step titleOffset through a short bounce. After tick 20
			// the offset drifts by 1 a tick, changing direction every 5 ticks.
			if(tick>10){
	    		if(tick==11){
	    			titleOffset = -playHeight/2;
	    		}else if(tick==12){
	    			titleOffset = 0;
	    		}else if(tick==13){
	    			titleOffset = -30;
	    		}else if(tick==14){
	    			titleOffset = -20;
	    		}else if(tick==15){
	    			titleOffset = 10;
	    		}

	    		if(tick>20){
	    			if(tick % 10 < 5)
	    				titleOffset = titleOffset - 1;
	    			else
	    				titleOffset = titleOffset + 1;
	    		}
		    	
	    		if(titleImages != null){
	    			// The title jitters by 0 to 2 px, stepping on x every 5 ticks and on y every 4
	    			// ticks.
	    			int left = unitBaseX - (tick / 5 % 3);
	    			int top = unitBaseY - (tick / 4 % 3);
	    			
	    			Painter.drawBitmapAligned(canvas, left, top + titleOffset, titleImages[0], 0, 2);
	    			// titleImages[2] drops in over ticks 11 to 20. Tick 11 gives -180 and tick 20
	    			// gives 0, after which it stays in place.
	    			int fall = (tick>20) ? 0 : (tick-10)*20 - 200;
	    			Painter.drawBitmapAligned(canvas, unitBaseX - (tick / 5 % 3), unitBaseY - (tick / 4 % 3)+titleOffset + fall, titleImages[2], 0, 1);
				}
			}
			

			// Bounds and null checks allow a shorter or missing animators array.
			for(int i=0; i<WALKER_COUNT; i++){
				if(animators == null || i >= animators.length || animators[i]==null)	continue;
				animators[i].draw(canvas);
			}
			if(drawMode == 1){
				canvas.save();
				// The clip is a 500 px wide band of height panelHeight centred on unitBaseY, so
				// the panel appears to open and close as update changes panelHeight.
				Painter.clipRect(canvas, unitBaseX-250, unitBaseY - panelHeight/2, 500, panelHeight);
				
				if(this.panelImages != null){
					Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY, this.panelImages[0], 0, 0);
				}
				
				if(screenState == 0){
					for(int i=0;i<optionCount;i++){
						if(rowFlags[i]){
							// The selected row uses image i*2+4 and an unselected row uses i*2+3:
							// row 0 takes 4 or 3 and row 1 takes 6 or 5. Rows are 130 px apart,
							// and the arrows 13 and 14 bob by tick % 5.
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 90 + i*130, this.panelImages[i*2+3+1], 0, 0);
							Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 250 + 10 + tick % 5, unitBaseY - 90 + i*130, this.panelImages[13], 2.0f, 1, 0);
							Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250 - 10 - tick % 5, unitBaseY - 90 + i*130, this.panelImages[14], 2.0f, 2, 0);
						}else{
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 90 + i*130, this.panelImages[i*2+3], 0, 0);
						}
					}
					
				}else if(screenState == 1){
					for(int i=0;i<subOptionCount;i++){
						if(i==0){
							// The option images follow the same thresholds as the taps: option 1
							// changes at 25 clears and option 2 above 99 clears.
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 100, this.modeImages[3], 0, 0);
						}else if(i==1){
							if(MMain.stagesCleared >= 25){
								Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY, this.modeImages[4], 0, 0);
							}else{
								Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY, this.modeImages[1], 0, 0);
							}
						}else if(i==2){
							if(MMain.stagesCleared > 99){
								Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY + 100, this.modeImages[5], 0, 0);
							}else{
								Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY + 100, this.modeImages[2], 0, 0);
							}
						}
						if(this.selectedOption == i){
							if(this.panelImages != null){
								Painter.drawBitmapAligned(canvas, unitBaseX - 250 + 10 + tick % 5, unitBaseY - 100 + i*100, this.panelImages[13], 1, 0);
							}
							if(this.panelImages != null){
								Painter.drawBitmapAligned(canvas, unitBaseX + 250 - 10 - tick % 5, unitBaseY - 100 + i*100, this.panelImages[14], 2, 0);
							}
						}
					}
				}else if(screenState == 2){
					// Rows are spaced evenly: 400 / 3 gives 133 px. A highlighted slot draws
					// modeImages[i+9] with arrows, and the others draw modeImages[i+6].
					int height = panelMaxHeight / subOptionCount;
					for(int i=0;i<subOptionCount;i++){
						if(this.highlightSlot == i){
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - height + i*height, this.modeImages[i+9], 0, 0);
							Painter.drawBitmapAligned(canvas, unitBaseX - 250 + 10 + tick % 5, unitBaseY - height + i*height, this.panelImages[13], 1, 0);
							Painter.drawBitmapAligned(canvas, unitBaseX + 250 - 10 - tick % 5, unitBaseY - height + i*height, this.panelImages[14], 2, 0);
						}else{
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - height + i*height, this.modeImages[i+6], 0, 0);
						}
					}
				}
				canvas.restore();
				// The top and bottom caps are drawn after restore, outside the clip, at the
				// panel's current edges.
				if(this.panelImages != null){
					Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - panelHeight/2, this.panelImages[1], 0, 2);
				}
				if(this.panelImages != null){
					Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY + panelHeight/2, this.panelImages[2], 0, 1);
				}
			}


    		// Bottom bar: icons are 150 px apart, and only unlocked ones get an image, a base and
    		// a strMenu label.
    		Painter.drawAlignedScaledBitmap(canvas, unitBaseX-550, playHeight-50, this.panelImages[17], 1.0f, 0, 0);
    		Painter.drawAlignedScaledBitmap(canvas, unitBaseX-430, playHeight-50, this.panelImages[12], 1.0f, 0, 0);
    		Painter.setTextSize(20);
    		for(int i=0;i<4;i++){
        		if(iconUnlocked[i]){
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX+150+i*150, playHeight-70, this.panelImages[18+i], 1.0f, 0, 0);
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX+150+i*150, playHeight, this.panelImages[23], 1.0f, 0, 2);
            		Painter.drawTextAligned(canvas, unitBaseX+150+i*150, playHeight-10, strMenu[i], -16128, 2);
        		}
    		}
    		
    		// Badge shown when the coins already cover the next build: castleLevel below 4 and
    		// buildPoints ≥ 150 + 50 × level. Its scale pulses from 1.00 to 1.09 with stateTicks %
    		// 10.
    		if(MMain.castleLevel < 4 && MMain.buildPoints >= 150 + MMain.castleLevel*50){
    			Painter.drawAlignedScaledBitmap(canvas, unitBaseX+450, playHeight-60, this.numberImages[37], 1+(stateTicks%10)*0.01f, 0, 2);
    		}
    		
    		
    		if(screenState == 5){
        		Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, this.numberImages[43], 1.5f, 0, 0);
    			if(MMain.eventNotice != null)
    				Painter.drawRichTextColors(canvas, MMain.eventNotice.toCharArray(), unitBaseX-260, unitBaseY-180, 26, -11331324, -4914491, -65536);
    			
    			Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+210, this.numberImages[47], 0, 2);
    		}else if(screenState == 4){
        		Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, this.numberImages[43], 1.5f, 0, 0);
				if(saveData != null){
	        		Painter.setTextSize(26);
					Painter.drawTextAligned(canvas, unitBaseX, unitBaseY - 160, strOption[3], -11337214, 2);

					Painter.setTextSize(22);
					if(restoreMode){
						// saveData[0] picks the layout. 120 shows only a strOption[10] line from
						// saveData[20] as tens+1 "-" units+1, so 23 gives "3-4". 0 shows a single
						// unit. 100 shows that line plus the unit list, and other values show a
						// story stage.
						int n = saveData[0];
						if(n == 120){
							Painter.drawTextAligned(canvas, unitBaseX, unitBaseY-120, strOption[10]+(saveData[20]/10+1)+"-"+(saveData[20]%10+1), -9883646, 2);
						}else if(n == 0){
							n = saveData[2];
							if(n > 0)
								Painter.drawTextAligned(canvas, unitBaseX, unitBaseY-100, strUnitName[n]+" Lv."+(saveData[3]+1), -9883646, 2);
						}else{
							if(n == 100){
								Painter.drawTextAligned(canvas, unitBaseX-160, unitBaseY-120, strOption[10]+(saveData[20]/10+1)+"-"+(saveData[20]%10+1), -9883646, 0);
							}else{
								// Each stage record in storyStages is 7 bytes wide, and its first
								// two bytes are shown plus one.
								int index = n * 7;
								byte chapter = GameDataTables.storyStages[index];
								byte stage = GameDataTables.storyStages[index + 1];
								Painter.drawTextAligned(canvas, unitBaseX-160, unitBaseY-120, strOption[5]+(chapter+1)+"-"+(stage+1), -9883646, 0);
							}
							Painter.drawTextAligned(canvas, unitBaseX+40, unitBaseY-120, strOption[6]+(saveData[1]+1), -9883646, 0);
							// Nine unit slots: ids are in saveData[2..10] and levels in
							// saveData[11..19], two per row 200 px apart and rows 35 px apart. i=3
							// lands in column 1 of row 1, and id 0 leaves a slot blank.
							for(int i=0;i<9;i++){
								int sx = unitBaseX-160 + (i%2)*200; 
								int sy = unitBaseY-80 + (i/2)*35;
								n = saveData[2+i];
								if(n > 0)
									Painter.drawTextAligned(canvas, sx, sy, strUnitName[n]+" Lv."+(saveData[11+i]+1), -9883646, 0);
							}
						}
					}else{
						// Load layout: values above 99 show the saveData[20] line, and lower
						// values look up the story stage and show saveData[1]+1.
						int n = saveData[0];
						if(n > 99){
							Painter.drawTextAligned(canvas, unitBaseX-160, unitBaseY-120, strOption[10]+(saveData[20]/10+1)+"-"+(saveData[20]%10+1), -9883646, 0);
						}else{
							int index = n * 7;
							byte chapter = GameDataTables.storyStages[index];
							byte stage = GameDataTables.storyStages[index + 1];
							Painter.drawTextAligned(canvas, unitBaseX-160, unitBaseY-120, strOption[5]+(chapter+1)+"-"+(stage+1), -9883646, 0);
							Painter.drawTextAligned(canvas, unitBaseX+40, unitBaseY-120, strOption[6]+(saveData[1]+1), -9883646, 0);
						}
						for(int i=0;i<9;i++){
							int sx = unitBaseX-160 + (i%2)*200; 
							int sy = unitBaseY-80 + (i/2)*35;
							n = saveData[2+i];
							if(n > 0)
								Painter.drawTextAligned(canvas, sx, sy, strUnitName[n]+" Lv."+(saveData[11+i]+1), -9883646, 0);
						}
					}
					Painter.setTextSize(22);
        			
					// The confirm button below the summary matches rect 14, which onTouchEvent
					// tests only while saveData is non-null.
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY+150, this.panelImages[16], 1.0f, 0, 0);
        			Painter.drawTextAligned(canvas, unitBaseX, unitBaseY+160, strOption[7], -1, 2);
				}else{
	        		// Without a record the page shows two rows of two buttons under headings
	        		// strOption[0] and strOption[9].
	        		Painter.setTextSize(25);
					Painter.drawTextAligned(canvas, unitBaseX, unitBaseY-150, strOption[0], -11337214, 2);
					Painter.setTextSize(22);
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX-100, unitBaseY-100, this.panelImages[16], 1.0f, 0, 0);
        			Painter.drawTextAligned(canvas, unitBaseX-100, unitBaseY-90, strOption[1], -1, 2);
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX+100, unitBaseY-100, this.panelImages[16], 1.0f, 0, 0);
        			Painter.drawTextAligned(canvas, unitBaseX+100, unitBaseY-90, strOption[2], -1, 2);
            		
					
					Painter.setTextSize(25);
					Painter.drawTextAligned(canvas, unitBaseX, unitBaseY+100, strOption[9], -11337214, 2);
					Painter.setTextSize(22);
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX-100, unitBaseY+150, this.panelImages[16], 1.0f, 0, 0);
        			Painter.drawTextAligned(canvas, unitBaseX-100, unitBaseY+160, strOption[8], -1, 2);
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX+100, unitBaseY+150, this.panelImages[16], 1.0f, 0, 0);
        			Painter.drawTextAligned(canvas, unitBaseX+100, unitBaseY+160, strOption[3], -1, 2);
				}
    		}else if(screenState == 6){
	    		Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, this.numberImages[43], 1.5f, 0, 0);
				
            	Painter.drawAlignedScaledBitmap(canvas, unitBaseX-250, unitBaseY-170, this.panelImages[19], 1.0f, 0, 0);
	    		Painter.setTextSize(24);
				Painter.drawTextAligned(canvas, unitBaseX, unitBaseY - 150, strPost[0], -11260640, 2);
				
				// Rows are 70 px apart from unitBaseY-50, the same step the tap test applies to
				// rect 15.
				if(entries != null){
					for(int i=0;i<entryCount;i++){
	            		Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 50 + i*70, this.panelImages[22], 0, 2);
						entries[i].draw(canvas);
					}
				}
				
        		Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+200, this.numberImages[47], 0, 2);
    		}else if(screenState == 7){
    			Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, 150);
    			Painter.drawScaledBitmap(canvas, unitBaseX, unitBaseY, uiMapImages[0], 2.0f, detailOpen ? 100 : 255);
    			
    			int count;
    			// Page 1 always shows 6 nodes. Page 0 shows the flagged chapters, at most 7.
    			if(pageMode == 1){
    				count = 6;
    			}else{
    				count = unlockedCount;
    				if(count > 7)
    					count = 7;
    			}
    			
    			for(int i=0;i<count;i++){
    	    		if(uiMapImages != null){
    	    			float scale;
    	    			int sx;
    	    			int sy;
    	    			if(pageMode == 1){
            				// Node positions are offsets from unitBaseX and unitBaseY stored as
            				// interleaved x,y pairs, so node 2 reads indices 4 and 5.
            				sx = unitBaseX + GameDataTables.mapNodeOffsets[1][i*2];
            				sy = unitBaseY + GameDataTables.mapNodeOffsets[1][i*2+1];
            				
	    					if(selectedNode == i){
	    						scale = 1.2f;
	    					}else{
	    						scale = 1.0f;
	    					}

	    					// A boss node is lit once MMain.unlockedBosses exceeds its index. Its
	    					// label uses strStageName[i+7], after the seven chapter names.
	    					if(MMain.unlockedBosses > i)
		    					Painter.drawAlignedScaledBitmap(canvas, sx, sy, uiMapImages[2], scale, 0, 0);
	    					else
		    					Painter.drawAlignedScaledBitmap(canvas, sx, sy, uiMapImages[5], scale, 0, 0);
	    					
	    					
	    					if(selectedNode == i){
		    					Painter.drawAlignedScaledBitmap(canvas, sx, sy-20, uiMapImages[4], 1.0f, 0, 0);
    							Painter.drawTextAligned(canvas, sx, sy-20, ""+(i+1)+"."+strStageName[i+7], -11922678, 2);
    							
        						if(MMain.unlockedBosses > i)
        	    					Painter.drawBitmapAligned(canvas, sx, sy-80, uiMapImages[12], 0, 0);
        						
	    					}
        				}else{
            				sx = unitBaseX + GameDataTables.mapNodeOffsets[0][i*2];
            				sy = unitBaseY + GameDataTables.mapNodeOffsets[0][i*2+1];
            				
	    					if(selectedNode == i){
	    						scale = 1.2f;
	    					}else{
	    						scale = 1.0f;
	    					}

	    					// Chapter nodes are lit by chapterOpen. The button above a node is
	    					// hidden while the tile grid is open.
	    					if(GameDataTables.chapterOpen[i] > 0)
		    					Painter.drawAlignedScaledBitmap(canvas, sx, sy, uiMapImages[2], scale, 0, 0);
	    					else
		    					Painter.drawAlignedScaledBitmap(canvas, sx, sy, uiMapImages[3], scale, 0, 0);
	    					
	    					
	    					if(selectedNode == i){
		    					Painter.drawAlignedScaledBitmap(canvas, sx, sy-20, uiMapImages[4], 1.0f, 0, 0);
    							Painter.drawTextAligned(canvas, sx, sy-20, ""+(i+1)+"."+strStageName[i], -11922678, 2);
    							
        						if(GameDataTables.chapterOpen[i] > 0 && !detailOpen)
        	    					Painter.drawBitmapAligned(canvas, sx, sy-80, uiMapImages[12], 0, 0);
	    					}
        				}
    	    		}
    			}

            	// The two page tabs: the current page's tab is drawn normally with its label at
            	// 1.1, and the other tab is gray.
            	if(pageMode == 0){
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY + 160, uiMapImages[6], 1.0f, 0, 0);
					Painter.drawGrayBitmap(canvas, unitBaseX + 250, unitBaseY + 230, uiMapImages[6], 1.0f, 0, 0);
					
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY + 160, uiMapImages[7], 1.1f, 0, 0);
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY + 230, uiMapImages[8], 1.0f, 0, 0);
				}else{
					Painter.drawGrayBitmap(canvas, unitBaseX + 250, unitBaseY + 160, uiMapImages[6], 1.0f, 0, 0);
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY + 230, uiMapImages[6], 1.0f, 0, 0);
					
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY + 160, uiMapImages[7], 1.0f, 0, 0);
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY + 230, uiMapImages[8], 1.1f, 0, 0);
				}
            	
            	if(pageMode == 1){
            		Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 320, unitBaseY + 200, uiMapImages[11], 1.2f, 0, 0);
            		// The boss portrait needs selectedNode ≤ unlockedBosses and at least one id in
            		// row selectedNode + 7.
            		if(selectedNode <= MMain.unlockedBosses && GameDataTables.mapMonsterIds[selectedNode + 7].length > 0)
            			Painter.drawMonsterPortrait(canvas, GameDataTables.mapMonsterIds[selectedNode + 7][0], unitBaseX-320, unitBaseY + 170, 0.65f, false);
        			
            		Painter.setTextSize(32);
            		Painter.drawTextAligned(canvas, unitBaseX-240, unitBaseY + 240, strBossName[selectedNode], -5503792, 0);
            	}else{
        			// The chapter page lists every monster id of the selected chapter, 100 px
        			// apart.
        			for(int i=0;i<GameDataTables.mapMonsterIds[selectedNode].length;i++){
                		Painter.drawBitmapAligned(canvas, unitBaseX - 360 + i*100, unitBaseY + 200, uiMapImages[11], 0, 0);
            			Painter.drawMonsterPortrait(canvas, GameDataTables.mapMonsterIds[selectedNode][i], unitBaseX-360 + i*100, unitBaseY + 170, 0.65f, false);
        			}
            	}

        		if(detailOpen){
        			// Chapter 0 has 10 stage tiles and every other chapter has 15. The tiles are laid
        			// out 5 per row, 170 x 120 px apart.
        			int tileCount = (selectedNode == 0) ? 10 : 15;
        			
    				for(int i=0;i<tileCount;i++){
                		Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 340 + (i%5)*170, unitBaseY - 200 + (i/5)*120, uiMapImages[9], 1.0f, 0, 0);
    					Painter.drawNumberDefault(canvas, unitBaseX - 340 + 10 + (i%5)*170, unitBaseY - 200 + 20 + (i/5)*120, i+1, 2, 1.0f, (byte)0);
    					
            			int stars;
    					if(selectedNode == 0){
            				stars = GameDataTables.stageStars[i];
    					}else{
            				// The stars of chapter c > 0 start at index 10 + (c-1)*15, after the 10
            				// belonging to chapter 0.
            				stars = GameDataTables.stageStars[(selectedNode - 1) * 15 + 10 + i];
    					}
            			for(int star=0;star<stars;star++){
            				// Stars are centred over the tile, 50 px apart: 3 stars sit at -50, 0
            				// and +50.
            				Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 340 + i%5*170 - (stars-1)*25 + star*50, unitBaseY - 200 - 40 + (i/5)*120, this.numberImages[30], 0.3f, 0, 0);
            			}
    				}
        		}
    		}else if(screenState == 8){
        		Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, 150);
        		Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, this.panelImages[0], 1.1f, 0, 0);
        		
        		Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY-250, this.panelImages[1], 0, 2);
        		Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+250, this.panelImages[2], 0, 1);
        		
        		// Below the cap, the current level and the next level are shown side by side. At
        		// MMain.castleLevel 4 only the final level is shown.
        		if(MMain.castleLevel != 4){
        			for(int i=0;i<2;i++){
    					if(buildImages != null){
    						Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 100 + i*200, unitBaseY - 230 + 30, buildImages[0], 1.0f, 0, 1);
    						Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 100 + i*200, unitBaseY - 230 + 140, buildImages[1+MMain.castleLevel + i], 1.0f, 0, 2);
        				}
        				// Each column shows two numbers derived from its level L: L*4+14 and
        				// L*500+4000. With castleLevel 1 the columns show 18/4500 and 22/5000.
        				Painter.drawNumberDefault(canvas, unitBaseX - 100 + i*200 - 20, unitBaseY - 230 + 200, (MMain.castleLevel+i)*4 + 14, 0, 0.5f, (byte)1);
        				Painter.drawNumberDefault(canvas, unitBaseX - 100 + i*200 - 20, unitBaseY - 230 + 230, (MMain.castleLevel+i)*500 + 4000, 0, 0.5f, (byte)1);

						Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 100 + i*200, unitBaseY - 230 + 30 - 5, buildImages[6+MMain.castleLevel + i], 0.8f, 0, 2);
        			}

    				if(buildMode == 1){
            			if(buildImages != null && (stateTicks%10) > 4){
                			Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 230 + 60, buildImages[11], 0, 0);
							Painter.drawBitmapAligned(canvas, unitBaseX, identity(60) + (unitBaseY - 230), buildImages[11], 0, 0);
						}
						
						// While building, the bar fills by buildTicks out of 100 instead of by
						// coins out of the cost, and nothing is drawn while the width is zero.
						int clipWidth = MMain.scaleValue(200, buildTicks, 100);
						Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+60, buildImages[12], 0, 1);
						if(clipWidth>0){
							canvas.save();
							Painter.clipRect(canvas, unitBaseX-100, unitBaseY+60+4, clipWidth, 12);
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+60+4, buildImages[14], 0, 1);
							canvas.restore();
						}
						Painter.drawNumberDefault(canvas, unitBaseX, unitBaseY + 60 + 10, buildTicks, 0, 0.5f, (byte)2);
    				}else if(buildMode == 0){
    					
						Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY - 230 + 80, buildImages[11], 2.0f, 0, 0);

						// The idle bar fills by coinTotal against the coin cost 150 + 50 × level,
						// and the cost is printed beside the count.
						int clipWidth = MMain.scaleValue(200, coinTotal, 150 + MMain.castleLevel*50);
						
						Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+60, buildImages[12], 0, 1);
						if(clipWidth>0){
							canvas.save();
							Painter.clipRect(canvas, unitBaseX-100, unitBaseY+60+4, clipWidth, 12);
							Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+60+4, buildImages[14], 0, 1);
							canvas.restore();
						}
						
						Painter.drawNumberDefault(canvas, unitBaseX, unitBaseY + 60 + 10, coinTotal, 0, 0.5f, (byte)2);
						
						Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY + 60, this.numberImages[40], 0.4f, 1, 1);
						Painter.drawNumberDefault(canvas, unitBaseX+20, unitBaseY + 60 + 10, 150 + MMain.castleLevel*50, 0, 0.5f, (byte)1);
						
						
						Painter.drawBitmapAligned(canvas, unitBaseX-40, unitBaseY + 230 - 110, this.panelImages[25], 0, 0);
						// The gold cost 400 + 300 × level is shown with the same formula that the
						// tap check and update use.
						Painter.drawNumberDefault(canvas, unitBaseX, unitBaseY + 230 - 110, 400+MMain.castleLevel*300, 1, 0.7f, (byte)1);
						Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY + 230 - 50, buildImages[13], 2.0f, 0, 0);
    				}

        		}else{
        			Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY - 230 + 30, buildImages[0], 1.0f, 0, 1);
    				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY - 230 + 140, buildImages[1+MMain.castleLevel], 1.0f, 0, 2);
    				Painter.drawNumberDefault(canvas, unitBaseX - 20, unitBaseY - 230 + 200, MMain.castleLevel*4 + 14, 0, 0.5f, (byte)1);
					Painter.drawNumberDefault(canvas, unitBaseX - 20, unitBaseY - 230 + 230, MMain.castleLevel*500 + 4000, 0, 0.5f, (byte)1);

					Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 230 + 30 - 5, buildImages[6+MMain.castleLevel], 0, 2);
        		}
        	}else if(screenState == 3){
        		Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, 150);
        		Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, this.numberImages[43], 1.5f, 0, 0);
        		Painter.setTextSize(22);
        		for(int i=0;i<3;i++){
        			if(i==tabIndex){
                		Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 180 + i*180, unitBaseY - 150, this.panelImages[16], 0.9f, 0, 0);
            			Painter.drawTextAligned(canvas, unitBaseX - 180 + i*180, unitBaseY - 145, strGameHelp[6+i], -1, 2);
        			}else{
						Painter.drawGrayBitmap(canvas, unitBaseX - 180 + i*180, unitBaseY - 150, this.panelImages[16], 0.9f, 0, 0);
            			Painter.drawTextAligned(canvas, unitBaseX - 180 + i*180, unitBaseY - 145, strGameHelp[6+i], -3355444, 2);
        			}
        		}
        		if(tabIndex == 0){

					Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY+180, helpImages[helpPage], 0, 2);
					Painter.drawMultilineText(canvas, strGameHelp[helpPage], unitBaseX, unitBaseY - 50, 25, -11129600, false);
        		}else if(tabIndex == 1){
					Painter.setTextSize(25);
        			Painter.drawTextAligned(canvas, unitBaseX, unitBaseY - 80, "[ "+strMonName[monsterPage]+" ]", -10855846, 2);
					Painter.drawMultilineText(canvas, strMonHelp[monsterPage], unitBaseX, unitBaseY - 20, 24, -11129600, false);
					
					Painter.fillRect(canvas, unitBaseX-60, unitBaseY+60, 120, 120, -13493245);
					
					// Pages below 19 map to portrait monsterPage + 23 and later ones to
					// monsterPage + 30, so page 18 gives 41 and page 19 gives 49.
					Painter.drawMonsterPortrait(canvas, (monsterPage < 19) ? monsterPage+23 : monsterPage + 30, unitBaseX, unitBaseY+70, 1.0f, false);
					
				}else if(tabIndex == 2){
					Painter.drawMultilineText(canvas, strTip[tipPage], unitBaseX, unitBaseY - 50, 25, -11129600, false);
					Painter.setTextSize(30);
            		// Tip pages show a one-based "k / n" counter.
            		Painter.drawTextAligned(canvas, unitBaseX, unitBaseY+180, ""+(tipPage+1)+" / "+strTip.length, -11129600, 2);
        		}
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 270, unitBaseY, this.panelImages[14], 2.5f, 0, 0);
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 270, unitBaseY, this.panelImages[13], 2.5f, 0, 0);
    		}
			for(int i=0;i<PARTICLE_COUNT;i++){
				if(particles==null || particles[i]==null || particles[i].alive==false) continue;
				particles[i].draw(canvas);
			}

			// Pages 3 to 8 get a close button, matching the rect 28 tap that returns to page 0.
			if(3<=screenState && screenState<=8){
				Painter.drawBitmapAligned(canvas, unitBaseX + 560, unitBaseY - 100, this.panelImages[11], 0, 0);
			}
			
		}else if(drawMode == 2){
			// Scene 2 draws background set 6 from setupCutScene at the top and bottom edges.
			for(int i = 0; i < 2; i++){
				if(backPanels != null){
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop, backPanels[0], 2.0f, 0, 1);
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop+playHeight, backPanels[1], 2.0f, 0, 2);
				}
			}

			for(int i=0; i<spriteCount; i++){
				if(animators == null || animators[i]==null || animators[i].visible==false)
					continue;
				animators[i].draw(canvas);
			}

			
			if(lineIndex > 4){
				Painter.drawBitmapAligned(canvas, 200, GameConstants.groundY, kingImage, 0, 2);
			}

	        
			// Letterbox bars: the top is playHeight/6 and the bottom playHeight/4.
			Painter.fillRectColor(canvas, 0, 0, MMain.viewportSpan, playHeight / 6, -16777216);
			Painter.fillRectColor(canvas, 0, MMain.screenHeight-playHeight / 4, MMain.viewportSpan, playHeight / 4, -16777216);
			
			// For m50 0..3 and 47..49 the text takes the bars' colour. It steps through two
			// colours at 4/46 and 5/45 and holds a third from 6 to 44, so each 50-frame line fades
			// in and out.
			int m50 = frameTicks % 50;
			int color;
			if(m50 > 3 && m50 < 47){
				if(m50 == 4 || m50 == 46){
					color = -11184811;
				}else if(m50 == 5 || m50 == 45){
					color = -5592406;
				}else{
					color = -1;
				}
			}else{
				color = -16777216;
			}
			
			if(lineIndex < 3){
				Painter.fillRectColor(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216);
			}else if(lineIndex==3 && m50 < 30){
				Painter.fillRectColor(canvas, 0, -m50 * 15, MMain.viewportSpan, MMain.screenHeight / 2, -16777216);
				Painter.fillRectColor(canvas, 0, unitBaseY + m50 * 15, MMain.viewportSpan, MMain.screenHeight / 2, -16777216);
			}else if(lineIndex==8 && m50 > 38){
				int alpha = (m50 <= 48) ? (m50-38) * 24 : 255;
				Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, alpha);
			}
			Painter.setTextSize(24);
			Painter.drawTextAligned(canvas, unitBaseX, MMain.screenHeight - playHeight / 8, dialogLines[lineIndex], color, 2);

		}else if(drawMode == 3){

			for(int i = 0; i < 2; i++){
				if(backPanels != null){
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop, backPanels[0], 2.0f, 0, 1);
					Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop+playHeight, backPanels[1], 2.0f, 0, 2);
				}
			}
			
			for(int i=0; i<spriteCount; i++){
				if(animators == null || animators[i]==null)	continue;
				animators[i].draw(canvas);
			}
 			// The king stands 200 px from the right edge, and the speech bubble and text hang 200
 			// px left of him.
 			int right = MMain.screenWidth - 200;
 			Painter.drawBitmapAligned(canvas, right, GameConstants.groundY, kingImage, 0, 2);

			if(subPhase == 1){	// show conversation
				Painter.drawBitmapAligned(canvas, right-200, playTop+120, this.numberImages[52], 0, 1);
				// Only the first charIndex characters are shown. update adds one per frame and
				// MENU jumps to the end.
				Painter.drawRichText(canvas, dialogChars, charIndex, right-160-180, playTop+120+50, 280, 34, -16777216);
			}
			canvas.restore();
			
			Painter.fillRectColor(canvas, 0, 0, MMain.viewportSpan, playHeight / 6, -16777216);
			Painter.fillRectColor(canvas, 0, MMain.screenHeight - playHeight / 4, MMain.viewportSpan, playHeight / 4, -16777216);
			
			// The letterbox bars thicken by playHeight/50 per frame while frameTicks counts.
			Painter.fillRectColor(canvas, 0, 0, MMain.viewportSpan, playHeight / 6 + frameTicks * (playHeight / 50), -16777216);
			Painter.fillRectColor(canvas, 0, MMain.screenHeight - playHeight / 4 - frameTicks * (playHeight / 50), MMain.viewportSpan, playHeight / 4 + frameTicks * (playHeight / 50), -16777216);
			
 			// The header text is chosen by subPhase.
 			if(subPhase >= 0 && subPhase <= 2){
 				Painter.drawTextAligned(canvas, unitBaseX, 50, this.getResources().getString(R.string.prologue_dlg1), -1, 2);
 			}else if(subPhase >= 3 && subPhase <= 5){
 				Painter.drawTextAligned(canvas, unitBaseX, 50, this.getResources().getString(R.string.prologue_dlg2), -1, 2);
 			}
 			// A prompt in the corner shows that MENU or a tap advances the dialog.
 			Painter.drawTextAligned(canvas, MMain.screenWidth - 20, MMain.screenHeight - 30, this.getResources().getString(R.string.next_str), -270077, 1);
 			
		}else if(drawMode == 4){
			if(backPanels != null){
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop, backPanels[0], 2.0f, 0, 1);
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop+playHeight, backPanels[1], 2.0f, 0, 2);
			}
			
			// No null checks are made here because setupCutScene fills all six sprites for this
			// scene.
			for(int i=0; i<spriteCount; i++){
				animators[i].draw(canvas);
			}
 			
			Painter.fillRectColor(canvas, 0, 0, MMain.viewportSpan, playHeight / 6 + frameTicks * (playHeight / 50), -16777216);
			Painter.fillRectColor(canvas, 0, MMain.screenHeight - playHeight / 4 - frameTicks * (playHeight / 50), MMain.viewportSpan, playHeight / 4 + frameTicks * (playHeight / 50), -16777216);
 			
 			// subPhase 1 types the dialog in the bottom bar. subPhase 2 shows the closing text
 			// after 20 frames.
 			if(subPhase == 1){
				Painter.drawRichText(canvas, dialogChars, charIndex, playWidth/3, MMain.screenHeight - identity(50), MMain.screenWidth, 34, -1);
				Painter.drawTextAligned(canvas, MMain.screenWidth - 20, MMain.screenHeight - identity(30), this.getResources().getString(R.string.next_str), -270077, 1);
 			}else if(subPhase == 2 && frameTicks > 20){
 				Painter.drawTextAligned(canvas, unitBaseX, unitBaseY, this.getResources().getString(R.string.ending_dlg), -1, 2);
 			}

		}

		
		// The popup is drawn after every mode so it covers the menu and the scenes.
		if(popupOpen){
			Painter.drawPopup(canvas);
		}

		// All 20 shared coin effects are drawn in every mode. update moves them.
		for(int i=0;i<20;i++){
			if(GameView.coinEffects[i].visible)
				GameView.coinEffects[i].draw(canvas);
		}
		if(msgTicks > 0){
			// msgTicks advances here in the draw pass. Once non-zero, the text rises 1 px a draw,
			// holds alpha 250 until 15, then loses 15 a draw: at 20 it is 175. It clears after 30.
			msgTicks++;
			if(msgTicks > 30)
				msgTicks = 0;
			else{
				int alpha = (msgTicks < 15) ? 250 : 250-(msgTicks-15)*15;
				Painter.drawCenteredText(canvas, msgX, msgY - msgTicks, msgText, -1, 24, alpha);
			}
		}
	}

	/**
	 * The map opens only from the main page. unlockedCount is the number of non-zero chapterOpen
	 * and decides how many map nodes are shown.
	 */
	public void openMap(){
		int i = 0;
		if(screenState == 0){
			screenState = 7;
			// The map opens straight on the boss page once stagesCleared exceeds 99.
			pageMode = MMain.stagesCleared > 99 ? (byte)1 : (byte)0;
			selectedNode = 0;
			mapOffset = 0;
			unlockedCount = 0;
			detailOpen = false;
			// All of chapterOpen is counted. Drawing and tapping cap the nodes at 7.
			for(; i<GameDataTables.chapterOpen.length; i++){
				if(GameDataTables.chapterOpen[i] != 0){
					unlockedCount++;
				}
			}
		}
	}

	/**
	 * Resets the menu to the main page with row selected. slideState -1 means no panel slide is
	 * running.
	 */
	public void initScene(int row) {
		drawMode = 0;
		screenState = 0;
		
		tick = 0;
		panelHeight = 0;
		panelMaxHeight = 400;

		// Twelve mode images are needed because page 2 indexes up to modeImages[i+9] with i ≤ 2.
		modeImages = MMain.loadBitmapsNumbered("ui_mode", 12);
		
        // Uses the monsterKind left from the previous call, or 0 on the first. The loop then
        // replaces these frames for every walker.
        monsterFrames = MMain.createSpritesFromPrefix("mon_m"+(monsterKind)+"_", GameDataTables.characterFrameOffsets[monsterKind], 2);
		animators = new SpriteAnimator[WALKER_COUNT];
		for(int i=0;i<WALKER_COUNT;i++){
			if(i==0){
				// Walker 0 is a featured monster: results 0 to 4 pick five fixed kinds and any
				// other result picks 62.
				switch (MMain.randomInt(10)) {
				case 0:
					monsterKind = 22;
					break;
				case 1:
					monsterKind = 29;
					break;
				case 2:
					monsterKind = 34;
					break;
				case 3:
					monsterKind = 36;
					break;
				case 4:
					monsterKind = 38;
					break;
				default:
					monsterKind = 62;
					break;
				}
				// Walker 0 starts still at the centre. update walks it left for 30 ticks before it
				// starts pacing.
				spawnX = unitBaseX;
				spawnMoving = false;
			}else{
				// Walkers 1 to 5 take a kind from randomInt(20) and start off-screen left at
				// i*100-600: i=1 gives -500 and i=5 gives -100.
				monsterKind = lastMonster = MMain.randomInt(20);
				spawnX = i*100 - 600;
				spawnMoving = true;
			}
			
            monsterFrames = MMain.createSpritesFromPrefix("mon_m"+(monsterKind)+"_", GameDataTables.characterFrameOffsets[monsterKind], 2);
			animators[i] = new SpriteAnimator(monsterFrames, spawnMoving);
			animators[i].setPosX(spawnX);
			animators[i].setPosY(unitBaseY + 270);
			monsterFrames = null;

			// Each walker's frames are handed to its animator and the field is cleared before the
			// next load.
			System.gc();
		}

		// Title images are loaded once and kept until setupCutScene or onLeave clears them.
		if(titleImages == null){
			titleImages = MMain.loadBitmapsNumbered("title", 3);
		}

		// The first run (stagesCleared 0) always uses background set 0. Later runs pick one of five
		// at random.
		int n = (MMain.stagesCleared == 0) ? 0 : MMain.randomInt(5);

		backPanels = new Bitmap[2];
		for(int i=0;i<2;i++){
			backPanels[i] = MMain.loadBitmap(GameResources.bgMapFiles[n][i]);
		}


		// Panel images load on first use only. onLeave does not clear them, so later entries reuse
		// them.
		if(this.panelImages == null){
			panelImages = MMain.loadBitmapsFromNames(GameResources.uiMuiFiles);
		}
		
		
		selectedRow = row;
		// lastSelected records the starting row. The tap handlers change selectedRow but not this
		// field.
		lastSelected = row;
		for(int i=0;i<rowFlags.length;i++){
			rowFlags[i] = false;
		}
		rowFlags[selectedRow] = true;
		
		slideState = -1;
	}

	/**
	 * 게임 시작 화면에서 터치 가능한 요소의 영역(hot spot)을 확인한다.
	 */
	public void drawHotspots(Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAlpha(170);
		// Every uiRects entry from index 78 on is drawn as a translucent box. Rects are stored as
		// x, y, width, height, so the far corner is x + width, y + height.
		for (int i=78; i < GameResources.uiRects.length; i++) {
			int x1 = GameResources.uiRects[i][0];
			int y1 = GameResources.uiRects[i][1];
			int x2 = GameResources.uiRects[i][2] + x1;
			int y2 = GameResources.uiRects[i][3] + y1;

			x1 = GameView.identity(x1);
			y1 = GameView.identity(y1);
			x2 = GameView.identity(x2);
			y2 = GameView.identity(y2);
			canvas.drawRect(new RectF(x1, y1, x2, y2), paint);
		}
	}

	public void openBuildMenu() {
		// The build page opens only from the main page and starts idle with no progress. Build
		// images load once and onLeave releases them.
		if(screenState == 0){
			screenState = 8;
			buildMode = 0;
			buildTicks = 0;
			// Coins are copied into coinTotal. MMain.buildPoints changes only when a build
			// completes.
			coinTotal = MMain.buildPoints;
			if(buildImages == null){
				buildImages = MMain.loadBitmapsNumbered("ui_bld", 15);
			}
		}
	}


	@Override
	public void onLeave(){
		// References to sprites and frames are dropped so their bitmaps can be collected.
		if(animators != null){
			for (int i = 0; i < animators.length; i++) {
				if (animators[i] != null) {
					animators[i] = null;
				}
			}
		}
		if(monsterFrames != null){
			for (int i = 0; i < monsterFrames.length; i++) {
				if (monsterFrames[i] != null) {
					monsterFrames[i] = null;
				}
			}
		}
		if(titleImages !=  null)
			titleImages = null;
		
		if(backPanels != null){
			for (int i = 0; i < backPanels.length; i++) {
				if (backPanels[i] != null) {
					// Only background bitmaps are recycled explicitly. Title and build images are
					// just dereferenced, and buildImages is nulled so openBuildMenu reloads it.
					backPanels[i].recycle();
					backPanels[i] = null;
				}
			}
		}
		if(buildImages != null){
			for (int i = 0; i < buildImages.length; i++) {
				if (buildImages[i] != null) {
					buildImages[i] = null;
				}
			}
			buildImages = null;
		}
		if(particles != null){
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null) {
					particles[i] = null;
				}
			}
		}
		System.gc();
	}
	
	

	@Override
	public void handleKey(int key){
		// Volume keys step the music stream by one within 0 and its maximum, show the system
		// volume UI and return first, so they work in every mode and popup.
		if(key == KeyEvent.KEYCODE_VOLUME_UP){
			int volume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if(volume < SoundManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
				volume++;
			}
			SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
			return;

		}else if(key == KeyEvent.KEYCODE_VOLUME_DOWN){
			int volume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if(volume > 0){
				volume--;
			}
			SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
			return;
		}
		

		// while a dialog is open, key 8 confirms it and key 9 cancels it
		if(popupOpen){
			// BACK closes any dialog first. The popupId branches below still run for the same key,
			// and the key goes no further, so it does not reach the page handling below.
			if(key == KeyEvent.KEYCODE_BACK){
				popupOpen = false;
			}
			// Confirming popup 2 stops the timer, finishes the activity and ends the process.
			if(popupId == 2){
				if(key == 8){
					popupOpen = false;
					this.stopTimer();
					((Activity)MMain.appContext).finish();

					System.exit(0);
				}else if(key == 9){
					popupOpen = false;
					return;
				}
			}else if(popupId == 21){
				if(key == 8){
					popupOpen = false;
					soundPlayer.stopMusic();
					// giftRequestCode is 2 or 3, as chosen on the data page.
					game.sendGiftRequest(giftRequestCode, true);
					return;
				}else if(key == 9){
					popupOpen = false;
					return;
				}
			}else if(popupId == 23){
				if(key == 8){
					popupOpen = false;
					// Popup 23 applies a restore record. On failure saveData is cleared so page 4
					// shows its buttons again, and popup 19 is shown.
					if(applyRestoreRecord(saveData)){
						openPopup(24, (byte)0);
					}else{
						saveData = null;
						openPopup(19, (byte)0);
					}
					return;
				}else if(key == 9){
					popupOpen = false;
					return;
				}
			}else if(popupId == 31){
				if(key == 8){
					popupOpen = false;
					// Popup 31 applies a load record with the same success and failure handling as
					// popup 23.
					if(applyBackup(saveData)){
						openPopup(24, (byte)0);
					}else{
						saveData = null;
						openPopup(19, (byte)0);
					}
					return;
				}else if(key == 9){
					popupOpen = false;
					return;
				}
			}else if(popupId == 12){
				if(key == 8){
					popupOpen = false;
					// Confirming popup 12 opens an external web page through ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/menu"));
					((Activity)MMain.appContext).startActivity(intent);
					return;
				}else if(key == 9){
					popupOpen = false;
					return;
				}
			}else if(popupId == 36){
				if(key == 8){
					popupOpen = false;
					game.battleScene.setGameMode((byte) 4);
					// The boss battle starts in mode 4 with selectedNode * 10, so node 3 passes
					// 30.
					MMain.switchScene(game.battleScene, selectedNode * 10);
					return;
				}else if(key == 9){
					popupOpen = false;
					return;
				}
			}else if(key == 8){
				// Confirming dialog 1 resets the whole game. Dialog 14 clears only MMain.dungeonFloor
				// and MMain.unlockedBosses. Both then close the panel and save.
				if(popupId == 1 || popupId == 14){
					slideState = 1;
					popupOpen = false;
					if(popupId == 1){
						this.resetGame();
					}else{
						MMain.dungeonFloor = 0;
						MMain.unlockedBosses = 0;
					}
					
					saveGame();
					return;
				}
			}else if(key == 9){
				if(popupId == 1 || popupId == 14){
					popupOpen = false;
					return;
				}
			}else if(key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_BACK){
				popupOpen = false;
				if(popupId == 17){
					// Dismissing popup 17 closes the panel, and update then starts the battle for
					// row 1.
					slideState = 1;
				}else if(popupId == 33){
					// Dismissing dialog 33 grants 3000 to ownedItems[4], sets eventState[0] to -1
					// and persists the items.
					GameDataTables.eventState[0] = -1;
					GameDataTables.ownedItems[4] = GameDataTables.ownedItems[4] + 3000;
					writeItems(true);
					launchCoinEffects();
				}
				return;
			}
			// Keys not handled above, such as 8 or 9 for a popup not listed, fall through to the
			// page handling.
			if(key == KeyEvent.KEYCODE_BACK){
				return;
			}
		}
		
		if (drawMode == 0){
			// The panel opens only after 20 ticks, once the title bounce has finished.
			if (key == KeyEvent.KEYCODE_MENU && tick > 20) {
				drawMode = 1;
				slideState = 0;
				glowing = false;
			}
		}else if (drawMode == 1){
			if(screenState == 0){
				if(key == KeyEvent.KEYCODE_BACK){
					if(!popupOpen){
						// BACK on the main page asks to quit through popup 2 before anything
						// closes.
						openPopup(2, (byte)1);
					}else{
						popupOpen = false;
					}
				}
			}else if(screenState == 3){
				if(key == KeyEvent.KEYCODE_BACK){
					// Help returns to page 0 without a slide. Other pages also regrow the panel.
					screenState = 0;
				}
			}else{
				if(key == KeyEvent.KEYCODE_BACK){
					screenState = 0;
					slideState = 0;
				}
			}
		}else if (drawMode == 3){
			if (key == KeyEvent.KEYCODE_MENU && this.subPhase == 1) {
				// MENU completes a partly typed line. On a finished line it advances. On the last
				// line it moves to subPhase 2, where update walks the hero off and starts the
				// battle after 20 frames.
				int end = dialogLines.length - 1;
				if (lineIndex == end) {
					if (charIndex >= dialogChars.length) {
						dialogChars = null;
						System.gc();

						subPhase++;
						lineIndex++;
						frameTicks = 0;
					}
				} else {
					if (charIndex >= dialogChars.length) {
						lineIndex++;
						charIndex = 0;
						dialogChars = null;
						System.gc();
						dialogChars = dialogLines[lineIndex].toCharArray();
					}else{
						charIndex = dialogChars.length;
					}
				}
			}
		}else if (drawMode == 4 && key == KeyEvent.KEYCODE_MENU){
			// The first MENU starts the dialog, because update does not leave subPhase 0 on its
			// own in this scene.
			if(subPhase == 0){
				dialogChars = dialogLines[lineIndex].toCharArray();
				subPhase = 1;
			}else if(subPhase == 1){
				int end = dialogLines.length - 1;
				if (lineIndex == end) {
					if (charIndex >= dialogChars.length) {
						dialogChars = null;
						System.gc();
						subPhase++;
						tick = 0;
						frameTicks = 0;
					}
				} else {
					if (charIndex >= dialogChars.length) {
						lineIndex++;
						charIndex = 0;
						dialogChars = null;
						System.gc();
						dialogChars = dialogLines[lineIndex].toCharArray();
					}else{
						charIndex = dialogChars.length;
					}
				}
			}else if(subPhase == 2 && frameTicks > 40){
				// After 40 frames of the closing text, MENU returns to the menu on row 1 and shows
				// popup 15.
				animators = null;
				System.gc();
				initScene(1);
				openPopup(15, (byte)0);
			}
		}
	}

	@Override
	public void handleKeyUp(int key) {
	}


	@Override
	protected void onStateChange(int state){
	}


	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches are ignored while redrawNeeded is set.
		if(!redrawNeeded){
			touchActive = true;
        
			// Raw touch coordinates are scaled into game space by screenHeight / displayHeight on
			// both axes, so hit rects use game coordinates.
			float x = event.getX() * MMain.screenHeight / MMain.displayHeight;
			float y = event.getY() * MMain.screenHeight / MMain.displayHeight;
        
			if(event.getAction() == MotionEvent.ACTION_DOWN){
		
				// Rect 4 sends BACK on every touch-down before the popup tests, so it also closes
				// an open popup.
				if(MMain.isPointInFrame(GameResources.uiRects[4], x, y)){
					this.handleKey(KeyEvent.KEYCODE_BACK);
				}

				if(popupOpen){
					// While a popup is open, rects 52, 53 and 54 map to keys 8, 9 and MENU, and
					// any touch is consumed.
					if(MMain.isPointInFrame(GameResources.uiRects[52], x, y)){
						this.handleKey(8);
						return true;
				
					}else if(MMain.isPointInFrame(GameResources.uiRects[53], x, y)){
						this.handleKey(9);
						return true;
				
					}else if(MMain.isPointInFrame(GameResources.uiRects[54], x, y)){
						this.handleKey(KeyEvent.KEYCODE_MENU);
					}
					return true;
				}
		
				if(drawMode == 0 || drawMode == 1){
					if(MMain.isPointInFrame(GameResources.uiRects[20], x, y)){
						// Rect 20 opens an external store page through ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
						((Activity)MMain.appContext).startActivity(intent);
				
					}else if(MMain.isPointInFrame(GameResources.uiRects[21], x, y)){
						// Toggling sound on plays sound 20 as feedback. Both toggles are persisted
						// with saveOptions.
						if(MMain.soundOn)
							MMain.soundOn = false;
						else{
							MMain.soundOn = true;
							soundPlayer.playSoundAtStreamVolume(20, false);
						}
						saveOptions();
						return true;
				
					}else if(MMain.isPointInFrame(GameResources.uiRects[22], x, y)){
						if(MMain.musicOn){
							MMain.musicOn = false;
							soundPlayer.stopMusic();
						}else{
							MMain.musicOn = true;
							soundPlayer.playMusicIfOn(0, true, 0.5f);
						}
						saveOptions();
						return true;
				
					}else if(MMain.isPointInFrame(GameResources.uiRects[28], x, y)){
						// Rect 28 closes pages 3 to 8 and returns to page 0.
						if(3<=screenState && screenState<=8){
							screenState = 0;
						}
				
					}else{
						if(screenState == 6){
							if(MMain.isPointInFrame(GameResources.uiRects[54], x, y)){
								screenState = 0;
								return true;
							}
					
							for(int i=0;i<entryCount;i++){
								// Each post entry can be tapped once. It is skipped once applied
								// and while another request is pending (requestPending). The hit rect
								// moves down 70 px per entry, matching the drawn rows.
								if(MMain.isPointInFrame(GameResources.uiRects[15], x, y-i*70) && entries[i]!=null && entries[i].applied==false && !requestPending){
									selectedEntry = i;
									game.request((byte)11, "id="+MMain.userId, "num="+entries[i].index, null);
								}
							}
							return true;
					
						}else if(screenState == 5){
							if(MMain.isPointInFrame(GameResources.uiRects[54], x, y)){
								screenState = 0;
							}
							return true;
					
						}else if(screenState < 3){
							// Pages 3 to 8 cover these two rows, so a tap there goes on to the page.
							for(int i=0;i<2;i++){
								// The two account buttons share rect 9, moved 120 px per button.
								// Button 0 asks the server for posts and button 1 opens the
								// data page.
								if(MMain.isPointInFrame(GameResources.uiRects[9], x-i*120, y)){
									if(i==0){
										game.request((byte)10, "id="+MMain.userId, null, null);
										return true;
									}else if(i==1){
										this.openDataPage();
									}
									return true;
								}
							}
					
							// The four icons share rect 36, moved 150 px per icon, so a tap 150 px
							// right of the rect hits icon 1. A tap on a locked icon is consumed
							// without acting.
							for(int i=0;i<4;i++){
								if(MMain.isPointInFrame(GameResources.uiRects[36], x-i*150, y)){
									if(iconUnlocked[i]){
										if(i==0){
											openMap();
											return true;
										}else if(i==1){
											openBuildMenu();
											return true;
										}else if(i==2){
											openHelp();
											return true;
										}else if(i==3){
											openPopup(12, (byte)1);
											return true;
										}
									}
									return true;
								}
							}
						}
					}
				}

				if(drawMode == 0){
					// On the title, any tap not taken above opens the panel once 20 ticks have
					// passed.
					if(tick > 20){
						drawMode = 1;
						slideState = 0;
					}
				}else if(drawMode == 1){
					if(screenState == 0){
						// Main rows share rect 0, moved 120 px per row. A tap on an unselected row
						// only selects it. A tap on the selected row acts: row 0 closes the panel
						// to open the mode page, and row 1 needs a clear and shows popup 17 above
						// 99 clears.
						for(int i=0;i<optionCount;i++){
							if(MMain.isPointInFrame(GameResources.uiRects[0], x, y-120*i)){
								if(this.rowFlags[i]){
									if(i==1){
										if(MMain.stagesCleared == 0){
											openPopup(10, (byte)0);
										}else{
											if(MMain.stagesCleared>99){
												openPopup(17, (byte)0);
											}else{
												slideState = 1;
											}
										}
									}else{
										slideState = 1;
									}
								}
								selectedRow = i;
								for(int j=0;j<this.rowFlags.length;j++){
									rowFlags[j] = false;
								}
								rowFlags[i] = true;
							}
						}
					}else if(screenState == 1){
						for(int i=0;i<subOptionCount;i++){
							if(MMain.isPointInFrame(GameResources.uiRects[1], x, y-100*i)){
								// Mode options act on the first tap. For example, option 2 with
								// 120 clears asks popup 14. Confirming it clears the dungeon,
								// saves and sets slideState 1, and update starts a mode 2 battle
								// once the panel is closed.
								selectedOption = i;
								if(this.selectedOption == 0){
									if(MMain.stagesCleared == 0){
										slideState = 1;
									}else{
										openPopup(1, (byte)1);
									}
								}else if(this.selectedOption == 1){
									if(MMain.stagesCleared >= 25){
										slideState = 1;
									}else{
										openPopup(0, (byte)0);
									}
								}else if(this.selectedOption == 2){
									if(MMain.stagesCleared > 99){
										openPopup(14, (byte)1);
									}else{
										openPopup(0, (byte)0);
									}
								}
							}
						}
					}else if(screenState == 2){
						for(int i=0;i<subOptionCount;i++){
							if(MMain.isPointInFrame(GameResources.uiRects[1], x, y-100*i)){
								// The same rule holds for slot pages: a second tap on the
								// highlighted slot stores its index in MMain.battleDifficulty and saves.
								if(this.highlightSlot == i){
									// Closing the panel from page 2 makes update start the intro
									// scene.
									slideState = 1;
									MMain.battleDifficulty = (byte) i;
									writeGame(true);
								}
								highlightSlot = i;
							}
						}
					}else if(screenState == 4){
						if(this.saveData == null)
						for(int i=0;i<2;i++){
							if(MMain.isPointInFrame(GameResources.uiRects[11], x-200*i, y)){
								// Gift buttons share rect 11, moved 200 px apart, and set code 2
								// or 3 before popup 21 asks for confirmation.
								giftRequestCode = (byte) (2+i);
								openPopup(21, (byte)1);
								break;
							}
						}

						if(this.saveData == null){
							if(MMain.isPointInFrame(GameResources.uiRects[12], x, y)){
								// A user id is created and stored on first use, before request 13,
								// whose reply parseLoad reads.
								if (MMain.userId == null){
									MMain.userId = game.createUserId();
									game.putPreference("userid2", MMain.userId);
								}
								restoreMode = false;
								game.request((byte)13, "num="+MMain.userId, null, null);
							}else if(MMain.isPointInFrame(GameResources.uiRects[13], x, y)){
								// The restore path asks for text input with prompt strOption[4]
								// and marks restoreMode.
								restoreMode = true;
								game.showTextInput(strOption[4], (byte)1);
							}
						}else{
							if(MMain.isPointInFrame(GameResources.uiRects[14], x, y)){
								// The confirm rect chooses popup 23 or 31 by how the record was
								// fetched.
								if(restoreMode){
									openPopup(23, (byte)1);
								}else{
									openPopup(31, (byte)1);
								}
							}
						}
					}else if(screenState == 7){
						if(pageMode == 1){
							if(MMain.isPointInFrame(GameResources.uiRects[33], x, y)){
								pageMode = 0;
								detailOpen = false;
								selectedNode = 0;
							}else{
						
								// Each boss node has an 80 px hit box and a selection button of
								// the same size 80 px above it.
								for(int i=0;i<6;i++){
									int sx = GameDataTables.mapNodeOffsets[1][i*2];
									int sy = GameDataTables.mapNodeOffsets[1][i*2+1];
									int[] rect = new int[]{
										sx - 40,sy - 40,80,80
									};
									int[] selectRect = new int[]{
										sx - 40,sy - 120,80,80
									};
									if(MMain.isPointInFrame(selectRect, x, y)){
										// The button above a node only acts when selectedNode <
										// MMain.unlockedBosses. It tests selectedNode, not the node under
										// the finger.
										if(!(selectedNode>MMain.unlockedBosses-1)){
											openPopup(36, (byte)1);
										}
									}else if(MMain.isPointInFrame(rect, x, y)){
										selectedNode = i;
									}
								}
						
							}
						}else{
							if(MMain.isPointInFrame(GameResources.uiRects[34], x, y)){
								// The boss page needs more than 99 clears. Otherwise a floating
								// message is shown.
								if(MMain.stagesCleared>99){
									pageMode = 1;
									detailOpen = false;
									selectedNode = 0;
								}else{
									showFloatingText(strPopup[0], unitBaseX+240, unitBaseY+100);
								}
							}else{
								if(detailOpen){
									int tileCount = (selectedNode == 0) ? 10 : 15;
		            				for(int i=0;i<tileCount;i++){
		            					if(MMain.isPointInFrame(GameResources.uiRects[35], x - (i%5)*170, y - (i/5)*120)){
		            						int stageId;
		        							if(selectedNode == 0){
		        								stageId = i;
		        							}else{
		        								// Stage ids: chapter 0 maps tile i to stage i. Other
		        								// chapters start from chapterBosses[(chapter-1)*2] + 1.
		        								stageId = GameDataTables.chapterBosses[(selectedNode-1)*2] + i+1;
		        							}
											// Stage tiles start battle mode 3 with the computed
											// stage id. For chapter 2, tile 0 gives
											// chapterBosses[2] + 1.
											game.battleScene.setGameMode((byte) 3);
											MMain.switchScene(game.battleScene, stageId);
		            					}
		            				}
								}else{
			        				int count = unlockedCount;
			        				if(count > 7)
			        					count = 7;
									for(int i=0;i<count;i++){
			        					int sx = GameDataTables.mapNodeOffsets[0][i*2];
			        					int sy = GameDataTables.mapNodeOffsets[0][i*2+1];
			        					int[] rect = new int[]{
			        							sx-75, sy-40, 150, 150
		        						};
			        					int[] touchRect = new int[]{
			        							sx-75, sy-160, 120, 120
		        						};
		    							
										// A tap above the already-selected open chapter opens its
										// tile grid, and break stops testing the other nodes.
										if(MMain.isPointInFrame(touchRect, x, y)){
											if(selectedNode == i && GameDataTables.chapterOpen[selectedNode] > 0){
												detailOpen = true;
												break;
											}
		    							}else if(MMain.isPointInFrame(rect, x, y)){
		    								// With fewer than 7 nodes, the last node starts a mode
		    								// 0 battle instead of being selected. With 7 or more,
		    								// every node only selects.
		    								if(count < 7){
		    									if(i==count-1){
													game.battleScene.setGameMode((byte) 0);
													MMain.switchScene(game.battleScene, -1);
												}else{
													selectedNode = i;
												}
		    								}else{
		        								selectedNode = i;
		    								}
		    							}
		        					}
								}
							}
						}
					}else if(screenState == 8){
						// The build button starts the 100-tick build only when both costs are met.
						// Otherwise it shows popup 6 for coins, 11 for gold or 18 at the cap.
						if(MMain.isPointInFrame(GameResources.uiRects[46], x, y)){
							if(MMain.castleLevel < 4){
								// The cost grows with MMain.castleLevel: coins 150 + 50 per level, gold
								// 400 + 300 per level. At castleLevel 2 that is 250 coins and 1000
								// gold. Level 4 is the cap.
								if(coinTotal >= 150 + MMain.castleLevel*50){
									if(GameDataTables.ownedItems[4] >= 400 + MMain.castleLevel*300){
										buildMode = 1;
										buildTicks = 0;
									}else{
										openPopup(11, (byte)0);
									}
								}else{
									openPopup(6, (byte)0);
								}
							}else{
								openPopup(18, (byte)0);
							}
						}
				    }else if(screenState == 3){
				    	// Rects 37 and 38 page back and forward with wraparound: on the tips tab,
				    	// going back from page 0 gives strTip.length - 1.
				    	if(MMain.isPointInFrame(GameResources.uiRects[37], x, y)){
				    		if(this.tabIndex == 0){
				    			if(helpPage>0){
				    				helpPage--;
				    			}else{
				    				helpPage = helpImages.length -1;
				    			}
				    		}else if(this.tabIndex == 1){
				    			if(monsterPage>0){
				    				monsterPage--;
				    			}else{
				    				monsterPage = strMonHelp.length -1;
				    			}
				    		}else if(this.tabIndex == 2){
				    			if(tipPage>0){
				    				tipPage--;
				    			}else{
				    				tipPage = strTip.length -1;
				    			}
				    		}
				    	}else if(MMain.isPointInFrame(GameResources.uiRects[38], x, y)){
				    		if(this.tabIndex == 0){
				    			helpPage++;
				    			if(helpPage > helpImages.length - 1)
				    				helpPage = 0;
				    		}else if(this.tabIndex == 1){
				    			monsterPage++;
				    			if(monsterPage > strMonHelp.length - 1)
				    				monsterPage = 0;
				    		}else if(this.tabIndex == 2){
				    			tipPage++;
				    			if(tipPage > strTip.length - 1)
				    				tipPage = 0;
				    		}
				    	}else{
				    		for(int i=0;i<3;i++){
				    			// Tabs share rect 27, moved 180 px per tab. Switching tabs resets
				    			// that tab's page to 0, and tapping the current tab changes
				    			// nothing.
				    			if(MMain.isPointInFrame(GameResources.uiRects[27], x-180*i, y)){
				    				if(i==0){
					    				if(this.tabIndex != 0){
					    					tabIndex = 0;
						    				helpPage = 0;
					    				}
				    				}else if(i==1){
					    				if(this.tabIndex != 1){
					    					tabIndex = 1;
					    					monsterPage = 0;
					    				}
				    				}else if(i==2){
					    				if(this.tabIndex != 2){
					    					tabIndex = 2;
					    					tipPage = 0;
					    				}
				    				}
				    			}
				    		}
				    	}
				    }
				}else if(drawMode == 3){
					// In the prologue and ending, any tap acts as MENU.
					handleKey(KeyEvent.KEYCODE_MENU);
			
				}else if(drawMode == 4){
					handleKey(KeyEvent.KEYCODE_MENU);
				}
			}
		
			touchActive = false;
		}
		
        // Every touch is reported as consumed.
        return true;
	}
	
	@Override
	public void update(){
		if(requestPending){
			if(serverReply == null){
				// The request is still pending, so replyWaitTicks counts frames. These four requests
				// give up after 31 frames and show popup 19. Request 12 gives up silently after 11
				// frames.
				if(requestType == 8 || requestType == 13 || requestType == 10 || requestType == 11){
					replyWaitTicks++;
					if(replyWaitTicks > 30){
						requestPending = false;
						serverReply = null;
						replyWaitTicks = 0;
						openPopup(19, (byte)0);
					}
				}else if(requestType == 12){
					replyWaitTicks++;
					if(replyWaitTicks > 10){
						requestPending = false;
						serverReply = null;
						replyWaitTicks = 0;
					}
				}
			}else{
				// A reply arrived. The branch is chosen by which request was sent, and "0" is the
				// reply these branches treat as no data. requestPending and replyWaitTicks are cleared below
				// whatever the reply was, so each reply is handled once.
				if(requestType == 8){
					if(serverReply.equals("0")){
						openPopup(22, (byte)0);
					}else{
						parseRestore();
					}
				}else if(requestType == 13){
					if(serverReply == null){
						openPopup(19, (byte)0);
					}else if(serverReply.equals("0")){
						openPopup(32, (byte)0);
					}else{
						parseLoad();
					}
				}else if(requestType == 10){
					if(serverReply.equals("0")){
						showFloatingText(this.strPopup[1], unitBaseX-450, unitBaseY+270);
					}else{
						parseGetPost();
					}
				}else if(requestType == 11){
					// Reply "1" marks the chosen post entry applied and plays sound 28.
					if(serverReply.equals("1")){
						entries[selectedEntry].apply();
						soundPlayer.playSoundAtStreamVolume(28, false);
					}else if(serverReply.equals("0")){
						openPopup(19, (byte)0);
					}
				}else if(requestType == 15){
					// Request 15 has no timeout branch above, so it stays pending until a reply
					// arrives. "0" counts eventState[0] up and saves, "44" shows popup 35, and "1"
					// shows popup 33, which grants items when dismissed.
					if(serverReply.equals("0")){
						GameDataTables.eventState[0]++;
						writeItems(true);
						openPopup(34, (byte)0);
					}else if(serverReply.equals("44")){
						openPopup(35, (byte)0);
					}else if(serverReply.equals("1")){
						openPopup(33, (byte)0);
					}
				}else if(requestType == 12){
					if(serverReply.equals("1")){
						showFloatingText(this.strPopup[2], unitBaseX, unitBaseY);
    	    			MMain.backupPending = false;
				        writeOptions(true);
					}
				}
				requestPending = false;
				replyWaitTicks = 0;
			}
		}
		
		tick++;
		if (drawMode == 1 || drawMode == 0) { // 헬퍼 이미지 이동:
			// Menu walkers: for 30 ticks walker 0 steps left by identity(-2). At tick 30 it shows
			// frame 1 and at tick 50 it turns. After that every walker paces 10 px a tick and
			// turns back at playLeft - playWidth/2 and playLeft + 1.5 * playWidth.
			if(tick > 50){
				// This loop assumes animators has at least WALKER_COUNT entries. initScene creates
				// exactly WALKER_COUNT.
				for(int i=0; i<WALKER_COUNT; i++){
					if(animators == null || animators[i]==null)	continue;
					
					if(animators[i].facingRight){
						animators[i].movePosX(10);							
						if(animators[i].getPosX() > playLeft + playWidth + playWidth/2){
							animators[i].facingRight = false;
						}
					}else{
						animators[i].movePosX(-10);							
						if(animators[i].getPosX() < playLeft - playWidth/2){
							animators[i].facingRight = true;
						}
					}
					animators[i].setCurrentFrame((tick / 2) % 2);
				}
				
			}else if(tick == 50){
				if(animators != null && animators[0] != null){
					animators[0].facingRight = true;
				}
				// introStep is set to 1 when walker 0 turns at tick 50.
				introStep = 1;
			}else if(tick == 30){
				if(animators != null && animators[0] != null){ 
					animators[0].setCurrentFrame(1);
				}
			}else if(tick < 30){
				if(animators != null && animators[0] != null){ 
					animators[0].movePosX(identity(-2));
					animators[0].setCurrentFrame((tick / 2) % 2);
				}
			}
			
			// Particles update only in the menu modes, and dead ones are skipped.
			for(int i=0;i<PARTICLE_COUNT;i++){
				if(particles==null || particles[i]==null || particles[i].alive==false) continue;
				particles[i].update();
			}

			if(this.glowing){
				glowLevel = (glowLevel >= GameView.identity(70)) ? GameView.identity(70) : glowLevel + 5;  
			}else{
				glowLevel = (glowLevel <= 0) ? 0 : glowLevel - 10;  
			}

    		// Building runs for 100 ticks. It then takes the same costs that were checked on touch
    		// and raises MMain.castleLevel. With castleLevel 1 that is 700 from ownedItems[4] and 200 coins.
    		// Coins and the new level are written back right away.
    		if(screenState == 8){
    			if(buildMode == 1){
    				buildTicks++;
    				if(buildTicks>=100){
    					buildTicks = 0;
    					buildMode = 0;
    					// The cost is computed before MMain.castleLevel++, so the level just finished is
    					// the one that is charged.
    					GameDataTables.ownedItems[4] = GameDataTables.ownedItems[4] - (400 + MMain.castleLevel*300);
    					coinTotal = coinTotal - (150 + MMain.castleLevel*50);
    					MMain.castleLevel++;
    					soundPlayer.playSoundAtStreamVolume(22, false);
    					// The coin pool is written back from the working copy before both saves.
    					MMain.buildPoints = coinTotal;
    					writeGame(true);
    					writeItems(true);
    				}
    			}
    		}
		}else if (drawMode == 2) {
			frameTicks++;
			// Intro scene: each dialog line lasts 50 frames. After the last line the intro hands
			// over to the SCENE_PROLOGUE scene.
			if((frameTicks % 50) == 0){
				if(lineIndex < dialogLines.length - 1){
					lineIndex++;
				}else{
					// setupCutScene switches drawMode to 3, so this runs once. The rest of this
					// branch then sees lineIndex 0 and moves no sprite.
					setupCutScene(SCENE_PROLOGUE);
				}
			}
			if (lineIndex == 3){
				animators[0].setCurrentFrame((tick / 2) % 2);
				animators[0].movePosX(-10);								
				animators[0].facingRight = false;

			}else if (lineIndex == 4){
				if((frameTicks % 50) < 49){
					animators[0].setCurrentFrame(((tick / 2) % 2)+4);
					animators[0].movePosX(20);								
					animators[0].facingRight = true;
					
				}else{
					animators[0].visible = false;
				}
				
			}else if (lineIndex == 5){
				if((frameTicks % 50) < 30){
					animators[1].setCurrentFrame((tick / 2) % 2);
					animators[1].movePosX(-20);								
					animators[1].facingRight = false;
				}
				
			}else if (lineIndex == 6){
				animators[1].setCurrentFrame((tick / 2) % 2);
				animators[1].movePosX(12);
				animators[1].facingRight = true;
				
			}else if (lineIndex == 8){
				animators[1].setCurrentFrame(((tick / 2) % 2)+4);
				animators[1].movePosX(-10);
				animators[1].facingRight = false;
			}
			
		}else if (drawMode == 3) {
			switch(subPhase){
			case 0:
				// setupCutScene resets tick, so the walker enters for 40 ticks (10 px a tick) before
				// the first line starts typing.
				if(tick < 40){
					animators[0].setCurrentFrame((tick / 2) % 2);
					animators[0].movePosX(10);								
					animators[0].facingRight = true;
				}else{
					subPhase = 1;
					dialogChars = dialogLines[lineIndex].toCharArray();
				}
				break;
				
			case 1:
				// One more character is shown each frame. drawRichText shows the first charIndex
				// characters.
				charIndex++;
				break;
				
			case 2:
				// After the last line the hero walks left for 20 frames, then the stage record for
				// stagesCleared is loaded and a mode 0 battle starts.
				frameTicks++;
				animators[0].setCurrentFrame((tick / 2) % 2);
				animators[0].movePosX(-10);								
				animators[0].facingRight = false;
				if(frameTicks > 20){
					game.battleScene.setGameMode((byte) 0);
					
    				MMain.loadStageRecord(MMain.stagesCleared, 0);
				
					MMain.switchScene(game.battleScene, -1);
				}
				break;

			default:
				break;
			}
		}else if (drawMode == 4) {
			// Ending walkers pace like the menu walkers, turning at half a play width beyond
			// either edge.
			for(int i=0; i<WALKER_COUNT; i++){
				if(animators == null || animators[i]==null)	continue;
				if(animators[i].facingRight){
					animators[i].movePosX(10);							
					if(animators[i].getPosX() > playLeft + playWidth + playWidth/2){
						animators[i].facingRight = false;
					}
				}else{
					animators[i].movePosX(-10);							
					if(animators[i].getPosX() < playLeft - playWidth/2){
						animators[i].facingRight = true;
					}
				}
				animators[i].setCurrentFrame((tick / 2) % 2);
			}
	
			if(subPhase == 1){
				charIndex++;
			}else if (subPhase == 2) {
				frameTicks++;
			}
		}
		
		if(slideState == 0){
			// Opening grows the panel by a fifth of its maximum a frame: with 400 that is 80 px,
			// full in 5 frames.
			panelHeight += panelMaxHeight/5;
			if(panelHeight >= panelMaxHeight){
				panelHeight = panelMaxHeight;
				slideState = -1;
			}
		}else if(slideState == 1){
			// Closing shrinks by half the maximum a frame down to -max/4: with 400 that is 200, 0,
			// then -200 clamped to -100, three frames, after which the selection is acted on.
			panelHeight -= panelMaxHeight/2;
    		if(panelHeight <= -panelMaxHeight/4){
    			panelHeight = -panelMaxHeight/4;
				slideState = -1;

    			// Row 0 walks through the pages. Page 0 leads to page 1 with the panel reopened.
    			// On page 1, option 0 leads to page 2 with slot 1 highlighted and battle mode 0
    			// preset, option 1 starts mode 1 and option 2 starts mode 2. Page 2 starts the
    			// intro scene.
    			switch(selectedRow){
    			case 0:
    				if(screenState == 0){
						screenState = 1;
						slideState = 0;
	    				
    				}else if(screenState == 1){
    					if(selectedOption == 0){

    						screenState = 2;
    						slideState = 0;
    						highlightSlot = 1;
							game.battleScene.setGameMode((byte) 0);

    					}else if(selectedOption == 1){

    						game.battleScene.setGameMode((byte) 1);
    						MMain.switchScene(game.battleScene, -1);
    					}else if(selectedOption == 2){

    						// Option 2 clears MMain.dungeonFloor and MMain.unlockedBosses and saves before it
    						// leaves the menu.
    						MMain.dungeonFloor = 0;
    						MMain.unlockedBosses = 0;
    						saveGame();
    						game.battleScene.setGameMode((byte) 2);
    						MMain.switchScene(game.battleScene, -1);
    					}
    				}else if(screenState == 2){
    					setupCutScene(SCENE_INTRO);
    				}
    				break;

    			case 1:
    				// Row 1 moves the panel far off-screen and starts a battle: mode 2 after 99
    				// clears, otherwise mode 0.
    				panelHeight = -1000;
    				if(MMain.stagesCleared>99){
						game.battleScene.setGameMode((byte) 2);
						MMain.switchScene(game.battleScene, -1);
    				}else{
						game.battleScene.setGameMode((byte) 0);
						MMain.switchScene(game.battleScene, -1);
    				}
    				break;

    			default:
    				break;
    			}

    		}
		}
		// All 20 shared coin effects rise here, matching the draw loop.
		for(int i=0;i<20;i++){
			if(GameView.coinEffects[i].visible)
				GameView.coinEffects[i].updateFlyUp();
		}

		// A repaint is requested after every update so the new state is drawn.
		setRepaint(this);
	}
}
