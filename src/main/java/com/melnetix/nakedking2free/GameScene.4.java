/*
 * Sets up and runs one battle stage. initLevel reads the stage's byte record from
 * MMain.loadFrameBytes and builds everything the stage needs: a Building for each used layout row,
 * three trap actors, an optional boss, pre-placed units and an optional bonus round. startRound
 * then sets the king stats for the current mode from stageSettings, resets the round counters,
 * spawns the opening wave and loads the reward overlays. It reads countBytes and anchorX, so
 * initLevel must run first. During play, canSummon and tryPlaceUnit decide whether budget can be
 * spent on a lifeCounts slot, queueSprites appends to a fixed animator array, fireProjectile
 * reuses a bullet pool and updateDialogState steps a small dialog state machine.
 */
package com.melnetix.nakedking2free;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class GameScene extends GameView {
	/**
	 * Static, so every scene sees the same value. Values 2 and 4 select the idleTicks-based stage
	 * records and the periodic boss; the others use countA. It also indexes stageSettings, so it
	 * must stay within 0..5.
	 */
	static byte mode2;

	/**
	 * One row per mode2. startRound uses column 0 as kingHp2 and kingMaxHp, column 1 plus choice*4
	 * as enemyBaseY, and column 2 as kingDefense. For example, mode2 1 with choice 1 gives 30, 23
	 * and 3.
	 */
	static final int[][] stageSettings = { { 20, 14, 1 }, { 30, 19, 3 },
			{ 30, 19, 3 }, { 25, 14, 2 }, { 30, 19, 3 }, { 20, 14, 1 } };

	/**
	 * Static and shared by all scenes; initLevel zeroes every entry when a stage starts.
	 */
	static final int[] slotLevel;

	/**
	 * Static and shared by all scenes; initLevel clears every entry when a stage starts.
	 */
	static final boolean[] flagSet;

	/**
	 * startRound reads entry 21 to set how far behind anchorX the opening unit 21 is placed.
	 */
	static final int[] attackPower;

	Bitmap[] bitmapsB;
	Bitmap bannerImage;
	Bitmap panelImage;
	Bitmap[] iconSprites;
	Bitmap overlayBitmap;
	Bitmap[] overlayBitmaps;
	Frame[] tempFrames;
	/**
	 * Stage record from loadFrameBytes. Byte 0 is the world and message index, 1 the king level
	 * and 2 the theme. Byte 3 is a step pattern index, or -1 for none. Byte 4 is the bonus icon
	 * id, 5 a shapeMasks index and 6 a choiceRules index, or -1 for none.
	 */
	byte[] countBytes;
	MMain mainActivity;
	int spawnCount2;
	int deathCount;
	int helpCount;
	boolean paused;
	boolean finished;
	int moneyBonus;
	/**
	 * Capacity of animations, set to 800 in initLevel; queueSprites stops adding once entryCount
	 * reaches it.
	 */
	int dCount;
	/**
	 * Next free index in animations; callers read animations[entryCount - 1] right after
	 * queueSprites.
	 */
	int entryCount;
	int spawnCount6;
	int spawnIndex;
	int waveIndex;
	byte choice;
	int msgIndex;
	int idleTicks;
	int countA;
	byte flashIndex;
	int bonusTimer;
	byte mode;
	byte pendingPhase;
	byte worldIndex;
	byte kingLevel;
	byte themeIndex;
	byte pendingAction;
	int frameCount2;
	int turnCounter;
	int killCount;
	int baseY;
	int anchorX;
	int spawnX;
	int idleTurn;
	int tCount;
	int offsetC;
	int playerIndex;
	int partnerIndex;
	int rowHeight;
	/**
	 * One byte per board row. A -1 marks an empty row; any other value is a gridLayouts id.
	 */
	byte[] layout;
	int flashTicks;
	int lastBossWave;
	boolean flagP;
	boolean hasBonus;
	boolean bossWave;
	boolean confirmed;
	boolean bonusEnabled;
	boolean highlight;
	/**
	 * Five bytes per step, which is why monStepMax is its length divided by 5.
	 */
	byte[] mapData;
	byte wave;
	byte monStepMax;
	byte lastWave;
	int kingHp;
	int pendingA;
	int introTicks;
	int timerMode;
	int bonusValue;
	int bonus;
	int modeSlot;
	int itemSpawnTime;
	int extraCount;
	int shakeOffset;
	int cursor;
	int blinkTicks;
	int pendingWave;
	byte shakeDir;
	byte battleFlag;
	int currentScore;
	int frameIndex;
	byte selectedIcon;
	int itemSpawnId;
	int spawnDelay;
	int lostCount;
	int pointsB;
	int coinCount;
	int poolTimer;
	int comboBonus;
	char[] kingTextChars2;
	char[] kingTextChars;
	boolean coinFlip;
	boolean flagA;
	int counterA;
	int counterB;
	int counterC;
	int helpsUsed;
	int blinkTimer;
	int iconCount;
	byte difficultyLevel;
	SpriteAnimator[] animations;
	byte dialogState;
	byte dialogNext;
	int dialogDelay;
	int waveTimer;
	boolean skipRequested;
	boolean showPanel;
	boolean cueFlagA;
	boolean skipIntro;
	SpriteAnimator effect;
	int actionTicks;
	int stunTimer;
	int hCount;
	int bossCount;
	/**
	 * Set from difficultyLevel in initLevel and reduced by tryPlaceUnit for ids below 21.
	 */
	int playerBudget;
	int enemyBudget;
	int kingHp2;
	int kingMaxHp;
	int enemyBaseY;
	int kingDefense;
	int enemySpeed;
	byte activeSlot;
	int extraBudget;
	Actor[] slots;
	boolean isBossFight;
	int hIndex;
	byte introStage;
	BossUnit[] units;
	Unit[] enemies2;
	BossUnit currentEnemy;
	Unit bossUnit;
	Hero hero;
	StatusPanel[] units2;
	Effect activeEffect;
	Effect[] bullets;
	Building[] boardCells;
	Bitmap[] bitmapsA;
	Bitmap[] attackBitmaps;
	Bitmap[] unitBitmaps;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	Bitmap[] hudBitmaps = null;
	int animTick = 0;
	/**
	 * Level placed in each slot. A nonzero entry marks the slot as taken, so tryPlaceUnit and
	 * canSummon refuse it.
	 */
	final int[] lifeCounts = new int[40];
	/**
	 * Entries 1..4 index frameTimings and frameScores for levels and slotDamage, where -1 means
	 * none. tickCooldowns matches each entry against a slot.
	 */
	final byte[] flagOffsets = new byte[5];
	/**
	 * Counts that tickCooldowns decrements, one per flagOffsets entry; startRound sets them back
	 * to 0.
	 */
	final byte[] labelIds = { -1, -1, -1, -1, -1 };
	final int[] slotCounts = new int[4];
	final int[] levels = new int[4];
	final int[] slotDamage = new int[4];
	final byte[] iconIds = { -1, -1, -1, -1, -1, -1 };

	/**
	 * Draws six copies of bitmapsB[30], set 60 degrees apart around (x, y). The whole fan turns 5
	 * degrees per tick of stateTicks % 12, so it spans 0..55 degrees and then wraps to 0, which
	 * lines up with the next arm. At stateTicks 14 the arms sit at 10, 70 and so on up to 310
	 * degrees.
	 */
	public void drawSpinner(Canvas canvas, int x, int y) {
		if (bitmapsB != null) {
			int centerX = MMain.screenWidth / 2 - bitmapsB[30].getWidth() / 2 + identity(140);
			int centerY = MMain.screenHeight / 2 - bitmapsB[30].getHeight() / 2;

			animTick++;
			int shift = (stateTicks % 12);
			for (int i = 0; i < 6; i++) {
				// setMatrix replaces the canvas matrix for each arm, so save and restore keep the
				// rotation from leaking into later drawing.
				canvas.save();
				matrix.reset();
				matrix.postRotate(i * 60 + shift * 5, x, y);
				canvas.setMatrix(matrix);
				DrawUtil.drawBitmapAlpha(canvas, x + identity(20), y
						- bitmapsB[30].getHeight() / 2, bitmapsB[30], 200);

				canvas.restore();
			}
		}
	}

	/**
	 * An OK press only raises skipRequested. Any other call steps dialogState: -1 goes to 0. From
	 * 0 it goes to 1 with a delay, or to 3. State 1 stays put. State 2 saves and returns to -1.
	 * Any other state, including 3, returns to -1 and clears battleFlag.
	 */
	public void updateDialogState(boolean isOk) {
		if (isOk) {
			if (skipRequested == false)
				skipRequested = true;
		} else {
			switch (dialogState) {
			case -1:
				dialogState = 0;
				dialogNext = 0;
				break;

			case 0:
				// MMain.stageIndex holds the clock stamp written in case 2, so this branch needs
				// waveTimer to reach that stamp plus 3600.
				if (waveTimer >= MMain.stageIndex + 3600) {
					dialogState = 1;
					// The delay is ten times one more than MMain.ranInt(5); case 2 records it
					// through addStat.
					dialogDelay = (MMain.ranInt(5) + 1) * 10;
				} else {
					dialogState = 3;
					dialogNext = 2;
				}
				break;
			case 1:
				break;
			case 2:
				// Stamps MMain.stageIndex from the clock for case 0 to compare against, then
				// persists the stat, options and game before resetting.
				MMain.stageIndex = (int) System.currentTimeMillis() / 1000;
				addStat((byte) 4, dialogDelay);
				saveOptions();
				saveGame();
				dialogState = -1;
				battleFlag = 0;
				break;

			default:
				dialogState = -1;
				battleFlag = 0;
				break;
			}

		}
	}

	
	/**
	 * A hall loss counts toward lostCount and frees one unit from the kingHp tally, which
	 * canSummon compares with enemyBaseY. Every flagOffsets entry equal to slot has its labelIds
	 * counter decremented, so duplicates each lose one.
	 */
	public void tickCooldowns(boolean useHall, byte slot) {
		if (useHall) {
			lostCount++;
			kingHp--;
		}
		for (int i = 0; i < labelIds.length; i++)
			if (flagOffsets[i] == slot)
				labelIds[i]--;
	}

	/**
	 * Appends a new animator at entryCount. Once entryCount reaches dCount the call does nothing,
	 * and entryCount stays where it is.
	 */
	public void queueSprites(Frame[] frames, int startFrame, boolean loop, boolean recall, int layer) {
		if (entryCount < dCount) {
			animations[entryCount] = new SpriteAnimator(frames, startFrame, loop, entryCount, recall, layer);
			entryCount++;
		}
	}

	/**
	 * Resets the per-stage counters and pools, loads the stage record, and builds the traps,
	 * board, boss, status panels, pre-placed units and bonus round in that order. Later steps
	 * depend on values set earlier, such as themeIndex, baseY and anchorX.
	 */
	protected void initLevel() {
		mode = 0;
		soundPlayer.stopAll();
		spawnCount2 = 0;
		moneyBonus = 0;
		dCount = 0;
		spawnCount6 = 0;
		entryCount = 0;
		spawnIndex = 0;
		waveIndex = 0;
		deathCount = 0;
		helpCount = 0;
		coinCount = 0;
		introTicks = 0;
		paused = false;
		finished = false;
		kingHelpShown = false;
		showPanel = false;
		highlight = false;
		bonusTimer = 0;
		frameCount2 = 0;
		turnCounter = 0;
		helpsUsed = 0;
		flashTicks = 0;
		actionTicks = 0;
		itemSpawnTime = 0;
		modeSlot = -1;
		hIndex = -10;
		cursor = -1;
		poolTimer = 0;
		blinkTicks = 0;
		pendingWave = 0;
		pendingA = 0;
		currentScore = 0;

		bossUnit = null;
		currentEnemy = null;

		System.gc();

		// Difficulty 0 gives 400 player and 300 enemy budget, 1 gives 350 each, and 2 gives 300
		// and 400. Any other value keeps the previous budgets.
		if(difficultyLevel == 0){
			playerBudget =  400;
			enemyBudget = 300;
		}else if(difficultyLevel == 1){
			playerBudget =  350;
			enemyBudget = 350;
		}else if(difficultyLevel == 2){
			playerBudget =  300;
			enemyBudget = 400;
		}
		bossCount = 0;

		for (int i = 0; i < this.lifeCounts.length; i++) {
			lifeCounts[i] = 0;
		}

		for (int i = 0; i < GameScene.slotLevel.length; i++)
			GameScene.slotLevel[i] = 0;

		for (int i = 0; i < GameScene.flagSet.length; i++)
			GameScene.flagSet[i] = false;

		// Marks the first 20 effectPool entries dead; the pool must hold at least 20.
		for (int i = 0; i < 20; i++)
			effectPool[i].alive = false;

		flashIndex = -1;
		
		// Modes 2 and 4 load their record by idleTicks with flag 1; the other modes load by countA
		// with flag 0.
		if(mode2 == 2 || mode2 == 4)
			countBytes = MMain.loadFrameBytes(idleTicks, 1);
		else
			countBytes = MMain.loadFrameBytes(countA, 0);
		
		msgIndex = worldIndex = countBytes[0];
		kingLevel = countBytes[1];
		themeIndex = countBytes[2];
		// With -1, mapData and monStepMax keep their earlier values. A 20-byte pattern gives
		// monStepMax 4.
		if (countBytes[3] != -1) {
			byte mapIndex = countBytes[3];
			mapData =  GameDataTables.stepPatterns[mapIndex];
			monStepMax = (byte) (mapData.length / 5);
		}

		dCount = 800;
		animations = new SpriteAnimator[dCount];
		units = new BossUnit[100];
		enemies2 = new Unit[100];
		loadUi();

		int mslIndex;

		// Themes 3, 5 and 6 use trap 24, theme 4 uses 25, and every other theme uses 23. The same
		// index selects the sprite name and both trap tables.
		if (themeIndex ==3 || themeIndex == 5 || themeIndex ==6 )
			mslIndex = 24;
		else if (themeIndex==4)
			mslIndex = 25;
		else
			mslIndex = 23;

		slots = new Actor[3];
		// Each of the three actors gets its own animator, queued just before it and read back
		// through entryCount - 1.
		for (int i = 0; i < 3; i++) {
			queueSprites(MMain.createSprite2("msl" + mslIndex), 0, false,
					false, 0);
			slots[i] = new Actor(this,
					animations[entryCount - 1],
					GameDataTables.trapDefinitions[mslIndex],
					GameDataTables.trapSettings[mslIndex],
					keyToDirection(GameDataTables.trapDefinitions[mslIndex][5]),
					GameDataTables.trapDefinitions[mslIndex][2]);
		}

		pendingAction = -1;

		for (int i = 0; i < 20; i++)
			effectPool[i].alive = false;

		// Themes not listed leave pendingAction at -1.
		if (themeIndex == 1)
			pendingAction = 0;
		else if (themeIndex == 4 || themeIndex == 6 || themeIndex == 11)
			pendingAction = 1;
		else if (themeIndex == 7)
			pendingAction = 2;
		else if (themeIndex == 9)
			pendingAction = 3;

		layout = GameDataTables.shapeMasks[countBytes[5]];

		tCount = 0;
		// The first pass counts the used rows to size boardCells. After that, tCount is reset and
		// reused as the write index.
		for (int i = 0; i < layout.length; i++) {
			if (layout[i] != -1)
				tCount++;
		}
		
		boardCells = new Building[tCount];
		
		playerIndex = 0;
		partnerIndex = tCount - 1;
		tCount = 0;
		// Rows are spaced 426 apart, so a row's position is rowHeight * row.
		rowHeight = 426;
		int offset = 0;

		for (int row = 0; row < layout.length; row++) {
			if (layout[row] != -1) {
				int spriteId = (int) layout[row];
				// Row 0 and sprite 5 are shifted by choice to pick a variant entry in gridLayouts.
				if (row == 0 || spriteId == 5) {
					spriteId += choice;
				}
				byte[] layoutData = GameDataTables.gridLayouts[spriteId];
				overlayBitmap = MMain.loadBitmap(GameResources.bldFiles[layoutData[3]]);

				if (layoutData[0] == 0) 
				{
					if (layoutData[1] == 1) {
						// A type-0 row with subtype 1 sets baseY; for example, row 1 gives 426 +
						// 240 = 666.
						offset = baseY = rowHeight * row + 240;
					} else if (layoutData[1] == 2) {
						// Layouts with more than 7 rows place the anchor from the screen width.
						// With a width of 800, modes 2 and 4 get spawnX 1800 and anchorX 2200, and
						// the other modes get 1600 and 2000.
						if (layout.length > 7) {
							if (mode2 == 2 || mode2 == 4) {
								idleTurn = spawnX = MMain.screenWidth * 2 + MMain.screenWidth / 4;
								offset = MMain.screenWidth * 2 + MMain.screenWidth / 4 + MMain.screenWidth / 2;
								anchorX = offset;
							} else {
								idleTurn = spawnX = MMain.screenWidth * 2;
								offset = MMain.screenWidth * 2 + MMain.screenWidth / 2;
								anchorX = offset;
							}
							
						} else {
							// For shorter layouts the position comes from the row: row 6 gives
							// spawnX 2556 and anchorX 2316.
							idleTurn = spawnX = (rowHeight * row);
							
							anchorX = offset = (rowHeight * row - 240);
						}
						
						// Modes 0, 1 and 3 set offsetC 100 before the anchor; the others use
						// rowHeight * 7 - 100, which is 2882.
						if(mode2 == 0 || mode2 == 3 || mode2 == 1)
							offsetC = anchorX - 100;
						else
							offsetC = (rowHeight * 7 - 100);
					}
				} else {
					offset = rowHeight * row;
					
					if(layoutData[0] == 5)
						offsetC = offset - 100;
				}
				boardCells[tCount++] = new Building(this, overlayBitmap, layoutData, 
						offset, 
						attackBitmaps,
						(byte)spriteId);
				
				// Clears the field once the Building holds the bitmap, so the next row loads a
				// fresh one.
				overlayBitmap = null;
				
				byte layoutIndex = layoutData[4];
				if (layoutIndex >= 0) {
					tempFrames = getSpriteSet((byte) 0, layoutIndex);
					boardCells[tCount - 1].loadTower(tempFrames, 
							GameDataTables.trapDefinitions[layoutIndex],
							GameDataTables.trapSettings[layoutIndex], 
							keyToDirection(
							GameDataTables.trapDefinitions[layoutIndex][5]));
				}
			}
			// Every branch that uses offset assigns it first, except a type-0 row whose subtype is
			// neither 1 nor 2. That row passes on the previous value plus one.
			offset++;
		}

		killCount = MMain.screenWidth;
		introStage = -1;
		hasBonus = false;
		confirmed = true;

		bossWave = false;
				
		if (mode2 != 2 && mode2 != 4) {
			// codeDeltas holds pairs of (countA value, monster id). The first match spawns that
			// boss, with the pair index as its offset.
			for (int i = 0; i < GameDataTables.codeDeltas.length / 2; i++) {
				if (GameDataTables.codeDeltas[i * 2] == countA) {
					hasBonus = true;
					bossWave = true;
					spawnMonster(GameDataTables.codeDeltas[i * 2 + 1], i);
					break;
				}
			}
			
			
			iconCount = 0;
			units2 = null;

			System.gc();

			byte[] choices = null;
			
			// When countA matches a thresholdValues entry, the matching stageLinks list gives one
			// StatusPanel per choice. With no match, iconCount stays 0 and units2 stays null.
			for (int i = 0; i < GameDataTables.thresholdValues.length; i++) {
				if (countA == GameDataTables.thresholdValues[i]) {
					choices = GameDataTables.stageLinks[i];
					iconCount = choices.length;
					units2 = new StatusPanel[iconCount];
					break;
				}
			}

			for (int i = 0; i < iconCount; i++) {

				byte a = choices[i];
				units2[i] = new StatusPanel(i, a, MMain.loadBitmap("mon_m"
						+ a + "_0"),
						bitmapsB[35],
						bitmapsB[36],
						bitmapsB[37],
						bitmapsB[38]

				);

			}

		} 
		else {

			// In modes 2 and 4 a boss appears every tenth entry, when idleTicks is 9, 19, 29 and
			// so on. bossWave is set even if msgIndex matches none of the cases.
			if ((idleTicks + 1) % 10 == 0) {

				switch (msgIndex) {
				case 0:
					spawnMonster((byte) 63, 7);
					break;
				case 1:
					spawnMonster((byte) 64, 8);
					break;
				case 2:
					spawnMonster((byte) 67, 9);
					break;
				case 3:
					spawnMonster((byte) 68, 10);
					break;
				case 4:
					spawnMonster((byte) 81, 11);
					break;
				case 5:
					spawnMonster((byte) 82, 12);
					break;

				default:
					break;
				}

				bossWave = true;
			}

		}
		
		// Byte 0 of a rule is the divisor and byte 1 the starting step; each later byte is a unit
		// type minus 49. For example, with anchorX 2316, baseY 666 and divisor 10, the step is
		// 165, so starting step 2 puts unit i at 996 + 165i plus ten times ranInt(5).
		byte[] places = countBytes[6] != -1 ? GameDataTables.choiceRules[countBytes[6]] : null;
		
		if (places != null) {

			int count = places.length - 2;
			int step = (anchorX - baseY) / places[0];

			for (int i = 0; i < count; i++) {

				byte typ = (byte) (places[i + 2] + 49);

				int x;

				// Type 49 gets a fourth argument that cycles through five values via i % 5. Type
				// 71 uses scrollX, and every other type uses baseX plus 0 to 12.
				if (typ == 49)
					x = identity(i % 5 * 20 + 100);
				else if (typ == 71)
					x = scrollX;
				else
					x = GameConstants.baseX + i % 5 * 3;

				spawnUnit(typ, -1, baseY + places[1] * step + step * i
						+ MMain.ranInt(5) * 10, x);

			}

		}
		
		bonusEnabled = false;

		// roll for a bonus round; only in mode 0 without a boss stage
		int luckyNumber = (mode2 == 0  && !hasBonus) ? 
				MMain.ranInt(100) : 100;
		
		if (luckyNumber <= 30) {

			bonusEnabled = true;
			
			// An even luckyNumber gives timerMode 1 and an odd one gives 2.
			timerMode = luckyNumber % 2 + 1;

			if (timerMode == 0) {
				bonusValue = 800 + MMain.dirRight * 300 + countA * 3;
				bonus = bonusValue / 100 + countA / 3;
			} else if (timerMode == 1) {
				// The base grows by 15 for every 5 of countA and is capped at 360 before
				// luckyNumber is added. For countA 40 and luckyNumber 10: 150 + 120 + 10 = 280,
				// and bonus is 18.
				bonusValue = 150 + countA / 5 * 15;
				if (bonusValue > 360)
					bonusValue = 360 + luckyNumber;
				else
					bonusValue += luckyNumber;
				bonus = bonusValue / 15;
				
			} else if (timerMode == 2) {
				// For countA 12 and luckyNumber 7: bonusValue is 15 + 12 + 7 = 34, and bonus is 10
				// + 6 = 16.
				bonusValue = 15 + countA + luckyNumber % 10;
				bonus = 10 + bonusValue / 5;
			}

		}

		if (kingHelpChars != null)
			kingHelpChars = null;

		tempFrames = null;

		System.gc();

	}

	/**
	 * Builds the boss in units[0], replacing any earlier one, and queues its animator with recall
	 * set. A monsterData[2] of 0 or more gives monsters 81 and 82 a form instead of a weapon. For
	 * other monsters it names a trap whose frames are queued on layer 1 and attached as a weapon.
	 */
	public void spawnMonster(byte monsterId, int offset) {
		byte[] monsterData = GameDataTables.spriteFrames[monsterId];
		tempFrames = MMain.createSpritesFromPrefix("mon_m" + monsterId + "_",
				GameDataTables.hitboxPoints[monsterId], monsterData[1]);
		queueSprites(tempFrames, 0, false, true, 0);
		units[0] = new BossUnit(this, 
				animations[entryCount - 1], 
				GameDataTables.moveTables[monsterId],
				bitmapsA, 
				monsterId,
				monsterData, 
				offset
				);

		if (monsterData[2] >= 0) {
			if (monsterId == 81)
				units[0].setForm(0);
			else if (monsterId == 82)
				units[0].setForm(1);
			else {
				byte warriorIndex = monsterData[2];
				byte[] trapDef = GameDataTables.trapDefinitions[warriorIndex];
				tempFrames = getSpriteSet((byte) 0, warriorIndex);
				queueSprites(tempFrames, 0, false, true,
						1);
				units[0].attachWeapon(tempFrames, 
						trapDef,
						GameDataTables.trapSettings[warriorIndex], 
						keyToDirection(trapDef[5]));
			}
		}

		// Monster 68 starts from three screen widths out; every other boss starts 200 before
		// spawnX.
		if (monsterId == 68)
			units[0].startMove(MMain.screenWidth * 3,
					GameConstants.baseX, monsterId);
		else
			units[0].startMove(spawnX - 200, GameConstants.baseX + identity(20), monsterId);

		units[0].activate();

		// Clearing confirmed, recording offset in lastBossWave and counting the boss mark that a
		// boss fight is pending.
		confirmed = false;
		lastBossWave = offset;

		activeEffect = new Effect(MMain.loadBitmap("ef5"), (byte) 5);
		bossCount++;
	}


	/**
	 * Type 0 starts the stage track. Bosses get 49 or 51 depending on worldIndex, or 52 in modes 2
	 * and 4. Normal stages pick between track 44 and the theme's keyCodes track. Any other type
	 * stops all sound, plays 53 or 54 and raises cueFlagA.
	 */
	public void playNarration(int type) {
		if (type == 0) {
			if (bossWave) {
				if (mode2 != 2 && mode2 != 4) {
					if (worldIndex < 4)
						soundPlayer.play(49, true, 0.4f);
					else
						soundPlayer.play(51, true, 0.4f);
				}
				else
					soundPlayer.play(52, true, 0.4f);

			} else {
				if (MMain.ranInt(10) < 5)
					soundPlayer.play(44, true, 0.4f);
				else {
					soundPlayer.play(GameDataTables.keyCodes[themeIndex], true, 0.4f);
				}
			}

			skipIntro = true;

		} else {
			soundPlayer.stopAll();
			soundPlayer.play(MMain.ranInt(2) + 53, true, 0.4f);
			cueFlagA = true;
		}
	}

	/**
	 * Uses the first dead bullet among the first ten. If all ten are alive, the shot is dropped.
	 */
	public void fireProjectile(int cellX, int cellY, byte type) {

		for (int i = 0; i < 10; i++) {
			if (!bullets[i].alive) {
				bullets[i].spawn(cellX, cellY, type);
				break;
			}
		}

	}

	/**
	 * Outlines spriteRects 24 through 28 as translucent red boxes. On larger screens x is shifted
	 * to center an 800-wide layout; a width of 1280 shifts it by 240.
	 */
	public void drawFrame(Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAlpha(150);
		for (int i = 24; i < 29; i++) {

			int x1 = GameResources.spriteRects[i][0];
			
			if (!MMain.isSmallScreen)
				x1 += (MMain.screenWidth - 800) / 2;
			
			int y1 = GameResources.spriteRects[i][1];
			int x2 = x1 + GameResources.spriteRects[i][2];
			int y2 = y1 + GameResources.spriteRects[i][3];

			x1 = identity(x1);
			y1 = identity(y1);
			x2 = identity(x2);
			y2 = identity(y2);

			canvas.drawRect(new  RectF(x1, y1, x2, y2), paint);
		}

	}

	/**
	 * Checks run in order, and the first one that fails sets a king help message unless one is
	 * already active. Message 10 means kingHp has reached enemyBaseY, 7 means the slot is taken,
	 * and 8 means the budget is below 75 + 25 * spriteFrames[id][8] (for example 150 when that
	 * byte is 3). Message 4 means ids 16 and 17 are blocked while modeSlot is set. A negative id
	 * returns false with no message.
	 */
	public boolean canSummon(byte buildingLevel) {
		
				boolean canBuild = false;
				if (buildingLevel >= 0)
		{
					if (kingHp >= enemyBaseY)
					{
						if (!kingHelpActive)
							setKingHelp(10);
					} else if (lifeCounts[activeSlot] > 0) {
						if (!kingHelpActive)
							setKingHelp(7);
					} else {
						if (playerBudget < 75 + GameDataTables.spriteFrames[buildingLevel][8] * 25) {
							if (!kingHelpActive)
								setKingHelp(8);
						} else if ((buildingLevel == 16 || buildingLevel == 17)
								&& modeSlot != -1) {
							if (!kingHelpActive)
								setKingHelp(4);

						} else {

							// Early players with few coins get tip 19, but the summon is still
							// allowed.
							if (MMain.playCount < 5
									&& (buildingLevel != 0 && coinCount < 3)
									&& !kingHelpActive) 
							{
								setKingHelp(19);
							}

								canBuild = true;
	
						}
					}
				}

				return (canBuild);
			}

	public boolean tryPlaceUnit(int charId, int level) 
	{
		boolean canBuild = false;

		// Ids below 21 spend playerBudget into activeSlot. Higher ids spend enemyBudget into slot
		// charId - 16, so id 25 uses slot 9.
		int dust = charId < 21 ? playerBudget : enemyBudget;
		
		int slot = charId < 21 ? 
				activeSlot : charId + 5 - 21;
				
		if(slot <= lifeCounts.length - 1)
		{
			// The cost formula matches canSummon; here a failed check just returns false without a
			// message.
			if(dust >= 75 + GameDataTables.spriteFrames[charId][8] * 25)
			{
				if(lifeCounts[slot] == 0)
				{
					lifeCounts[slot] = level;
					
					dust -= (75 + GameDataTables.spriteFrames[charId][8] * 25);
					if(charId < 21)
					{
						playerBudget = dust;
						// kingHp counts player units placed this round. tickCooldowns lowers it
						// again, and canSummon caps it at enemyBaseY.
						kingHp++;
					}
					else
						enemyBudget = dust;

					canBuild = true;
				}
			}
		}

		return canBuild;

	}

	/**
	 * Starts the battle phase (mode 2). It sets the king stats, clears the round counters, spawns
	 * the first actor, wave and unit 21, then picks the reward overlay for the mode.
	 */
	protected void startRound() {
		soundPlayer.playMusic(40, false);
		mode = 2;

		kingHp2 = kingMaxHp = stageSettings[mode2][0];

		enemyBaseY = stageSettings[mode2][1] + choice * 4;

		kingDefense = stageSettings[mode2][2];

		// Modes 0, 3 and 5 use enemy speed 1; the rest use 2.
		if(mode2 == 0 ||  mode2 == 3 || mode2 == 5)
			enemySpeed = 1;
		else 
			enemySpeed = 2;

		if(effect != null)
			effect = null;

		if(iconSprites != null)
		{
			for(int i = 0; i < iconSprites.length; i++)
				iconSprites[i] = null;
		}

		System.gc();

		stunTimer = 0;

		if (labelIds != null)
			for (int i = 0; i < labelIds.length; i++)
				labelIds[i] = 0;

		if (slotCounts != null)
			for (int i = 0; i < slotCounts.length; i++)
				slotCounts[i] = 0;

		// Entries whose flagOffsets value is -1 keep whatever level and damage they already held.
		if (levels != null)
			for (int i = 0; i < levels.length; i++)
				if (flagOffsets[i + 1] != -1)
					levels[i] = GameDataTables.frameTimings[flagOffsets[i + 1]];

		if (slotDamage != null)
			for (int i = 0; i < slotDamage.length; i++)
				if (flagOffsets[i + 1] != -1)
					slotDamage[i] = GameDataTables.frameScores[flagOffsets[i + 1]];

		extraBudget = MMain.lastTickTime;
		
		// The tt sprites are loaded only when some flagOffsets entry is 16.
		for(int i = 0; i < flagOffsets.length; i++)
			if(flagOffsets[i] == 16)
			{
				iconSprites = MMain.loadBitmapsNumbered("tt", 4);
				break;
			}

		hCount = 0;
		kingHp = 0;
		lostCount = 0;
		pointsB = 0;

		wave = 0;
		lastWave = -1;
		selectedIcon = 0;
		comboBonus = 0;

		flagP = false;
		cueFlagA = false;
		skipIntro = false;
		isBossFight = false;

		int iconIndex;
		for (iconIndex = 0; iconIndex < this.iconIds.length; iconIndex++) {
			iconIds[iconIndex] = -1;
		}

		shakeDir = -1;
		shakeOffset = 0;

		coinFlip = MMain.ranInt(100) < 50;
		flagA = false;
		counterA = 0;
		counterB = 0;
		counterC = 0;
		blinkTimer = 0;
		itemSpawnId = -1;

		spawnActor((byte) 0, (byte) -1, -1, -1);
		// The wave grows by one for every 10 of countA and is capped at 15. For countA 50 with a
		// ranInt result of 1, the size is 8.
		int waveSize = MMain.ranInt(3) + 2 + countA / 10;
		prepareWave((byte) 0, (byte) (waveSize > 15 ? 15 : waveSize), (byte) 0, new byte[3]);

		int spawnPos = anchorX - identity(attackPower[21]);
		// With iconIndex at 6, the fourth argument works out to 6 % 5 * 4 = 4, that is baseX + 4.
		int groundY = GameConstants.baseX;
		// iconIndex equals iconIds.length here
		spawnUnit((byte) 21, 5, spawnPos, iconIndex % 5 * 4 + groundY);
	

		if (mode2 == 0) {
			// A boss stage in mode 0 shows the kitem picture, choosing the second one for world 6.
			if (hasBonus) {
				overlayBitmaps = new Bitmap[1];

				if(worldIndex == 6)
					overlayBitmaps[0] = MMain.loadBitmap(GameResources.kitemFiles[1]);
				else
					overlayBitmaps[0] = MMain.loadBitmap(GameResources.kitemFiles[0]);

			} else {

				byte luckyNumber = countBytes[4];
				selectedIcon = luckyNumber;

				// Icon 16 loads portraits 16 and 17 and uses text 4. Any other positive icon uses
				// its own portrait and the text at its position in bonusLevelIds, falling back to
				// 0 when it is not found.
				if (luckyNumber > 0) {
					if(luckyNumber != 16)
					{
						overlayBitmaps = new Bitmap[1];
						overlayBitmaps[0] = MMain.loadBitmap("mon_m" + luckyNumber + "_0");
						int offset = 0;

						for (int i = 0; i < GameDataTables.bonusLevelIds.length; i++) {
							if (GameDataTables.bonusLevelIds[i] == luckyNumber) {
								offset = i;
								break;
							}
						}

						if(strThanks != null && offset < strThanks.length)
							kingTextChars = strThanks[offset].toCharArray();

						if (strUnitTip != null && offset < strUnitTip.length)
							kingTextChars2 = strUnitTip[offset].toCharArray();

					}else
					{

						overlayBitmaps = new Bitmap[2];
						overlayBitmaps[0] = MMain.loadBitmap("mon_m" + luckyNumber + "_0");
						overlayBitmaps[1] = MMain.loadBitmap("mon_m" + (luckyNumber + 1) + "_0");
						

						kingTextChars = strThanks[4].toCharArray();
						kingTextChars2 = strUnitTip[4].toCharArray();
					}

					frameIndex = 0;
				}

			}
		} else if((mode2 == 2 || mode2 == 4))
		{
			if(bossWave)
			{
				int roll = MMain.ranInt(100);

				// rewardCounts holds triples of (item index, chance, item id), one for every ten
				// idleTicks. For example, idleTicks 19 reads entries 3, 4 and 5.
				int index = GameDataTables.rewardCounts[(idleTicks / 10) * 3];
				int bossReward = GameDataTables.rewardCounts[(idleTicks / 10) * 3 + 1];
				int itemId = GameDataTables.rewardCounts[(idleTicks / 10) * 3 + 2];

				boolean condition = false;

				// The roll must be under the chance and the item must not be owned yet. A
				// flagOffsets entry from 1 up must also match the item id, or be 16 or 17 when the
				// index is 5.
				if (roll < bossReward && GameDataTables.itemCounts[index] == 0) {
					
					if(index == 5)
					{
						for(int i = 1; i < flagOffsets.length; i++)
						{
							if(flagOffsets[i] == 16 || flagOffsets[i] == 17)
							{
								condition = true;
								break;
							}
						}
					}else
					{
						for(int i = 1; i < flagOffsets.length; i++)
						{
							if(flagOffsets[i] == itemId)
							{
								condition = true;
								break;
							}
						}
					}
				}

				if (condition) 
				{
					itemSpawnId = index;

					overlayBitmaps = new Bitmap[1];
					overlayBitmaps[0] = MMain.loadBitmap("ditem" + itemSpawnId);
				}
					
			}
		}
		
		// World 6 waits about 70 ticks longer before spawning; both cases add twice ranInt(5).
		if(worldIndex == 6)
			spawnDelay = 80 + MMain.ranInt(5) * 2;
		else
			spawnDelay = 10 + MMain.ranInt(5) * 2;
	}
}
