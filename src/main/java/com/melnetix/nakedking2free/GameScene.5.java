/*
 * Runs one battle scene and the menus drawn over it. initBattle resets the per-battle fields and
 * copies GameDataTables.scoreBuffer into resourceCounts. loadMonster builds the current monster's
 * move script and animator, and saveProgress writes the results back into GameDataTables and MMain
 * before saving. onKey routes key input by inDialog and then by the phase byte: it moves between
 * result pages, reopens dialogs through startLevel and requests phase changes. Sprite frames are
 * cached in three pairs of frame grid and id buffer, each pair with its own fill counter, so a
 * later request for the same id reuses the stored frames.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameScene extends GameView {
	/**
	 * Selects the reward rules in saveProgress (modes 0, 2, 3 and 4) and the end mode in initTurn;
	 * in phase 6 the value 1 makes the menu key leave to the menu screen.
	 */
	static byte kingMode;
	/**
	 * achieveDone, achieveRewarded and achieveNotified share an index; checkAchievement reads and
	 * updates all three together.
	 */
	static int[] achieveDone;
	static int[] achieveRewarded;
	static boolean[] achieveNotified;
	Bitmap[] suFrames;
	Bitmap panelImage;
	Bitmap[] iconImages;
	Frame[] monsterSprites;
	char[] dialogText;
	int textState;
	MMain game2;
	boolean gameOver;
	int scrollOffset;
	byte lifeCount;
	int choiceCount;
	int earnedPoints;
	byte choice;
	int idleTicks;
	int countA;
	byte phase;
	byte endMode;
	byte bonusCount;
	byte themeIndex;
	int phaseTicks;
	int resultTicks;
	int fadeInTicks;
	int fadeOutTicks;
	int loadProgress;
	int loadTotal;
	boolean perfectClear;
	boolean confirmed;
	int kingHp;
	int stars;
	int bestScore;
	int cursor;
	byte hintStep;
	int helpCount;
	Frame[][] gridA;
	Frame[][] gridB;
	Frame[][] gridC;
	byte[] bufferA;
	byte[] bufferB;
	byte[] bufferC;
	int slotCount;
	int slotCount2;
	int slotCount3;
	int resultScroll;
	byte unlockCode;
	byte resultPage;
	int stageScore;
	int selectedUnit;
	boolean unitSelected;
	SpriteAnimator[] animators;
	boolean waveCleared;
	byte dropCount;
	byte hintIndex;
	byte selectedSkill;
	boolean inDialog;
	boolean finishing;
	int chosenSlotValue;
	int dsIndex;
	int pageIndex;
	int selectedSlot;
	int monsterNum;
	byte targetIndex;
	byte monsterAttack;
	byte battleFlag;
	int panelWidth;
	int panelHeight;
	int monsterX;
	int monsterY;
	/**
	 * A 100-byte move script that loadMonster fills from the move tables; every entry past the
	 * copied data stays -1.
	 */
	byte[] script;
	int actionTicks;
	int rowCount;
	int monsterHp;
	char[] labelChars;
	SpriteAnimator effect;
	int textOffset;
	int dialogLength;
	int enemyBaseY;
	byte activeSlot;
	byte dialogState;
	byte afterPhase;
	byte actionStep;
	int posX;
	int panelHeight2;
	int endType;
	byte shopItem;
	int scrollY;
	int score;
	int lineCount;
	int rankIndex;
	int rankTimer;
	/**
	 * Raw strings from the ranking JSON; lineCount counts them in groups of three.
	 */
	ArrayList<String> lines;
	int selectedIdx;
	int unitCount;
	boolean compact;
	public byte state;
	BlinkSprite[] blinkSprites;
	Projectile[] projectiles;
	BlinkSprite currentEnemy;
	Projectile currentProjectile;
	SimpleBoard board;
	Unit[] enemies;
	WordGrid grid;
	Bitmap[] bitmapsA;
	Bitmap[] attackBitmaps;
	Bitmap[] effectImages;
	Bitmap[] bitmapsB2;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	Bitmap[] bgImages = null;
	char[] curDialog = null;
	/**
	 * Per-battle copies of the six shared score counters, loaded by initBattle and written back to
	 * the shared buffer by saveProgress.
	 */
	int[] resourceCounts = new int[6];
	int[] barValues = new int[3];
	/**
	 * Entries 1 to 4 give the frameScores and frameTimings index for each of the four slots, and
	 * -1 means the slot is skipped on save; entry 0 is cleared by initBattle.
	 */
	final byte[] flagOffsets = new byte[5];
	final int[] levels = new int[4];
	final int[] slotDamage = new int[4];
	/**
	 * -1 marks an empty slot; handleConfirm and checkAction refuse any action while the entry at
	 * activeSlot is 0 or more.
	 */
	final byte[] iconIds = {-1, -1, -1, -1, -1, -1};
	boolean[] visited;

	/**
	 * Adds to both the battle copy and the shared buffer. saveProgress later overwrites the shared
	 * value with the battle copy, which already holds this increment, so it is not counted twice.
	 */
	public void addStat(byte index, int value) {
		resourceCounts[index] += value;
		GameDataTables.scoreBuffer[index]+=value;
	}

	/**
	 * Opens the dialog overlay with the given type kept in endType and remembers the current phase
	 * in afterPhase. visited must already be allocated; every entry except the first is cleared.
	 * The 39 numbered ui_su frames are reloaded after a collection pass, and the music is stopped.
	 */
	public void startLevel(int type) {

		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}

		visited[0] = true;
		inDialog = true;
		dialogState = 0;
		endType = type;
		actionStep = 0;

		panelHeight2 = 0;
		posX = 460;
		afterPhase = phase;

		kingHelpActive=false;
		kingHelpTimer=0;

		System.gc();
		suFrames = MMain.loadBitmapsNumbered("ui_su", 39);

		soundManager.stopMusic();

	}

    /**
     * Slots 0, 16 and 17 never summon; while no help is showing they show help 9, or help 12 when
     * helpCount is exactly 5. Only slot 0 counts, so the fifth slot-0 press shows 12 and the sixth
     * shows 9 again. For other slots, an occupied icon entry cancels the cursor, and otherwise
     * canSummon decides.
     */
    public boolean handleConfirm(byte slot) {
        if (slot == 0 || slot == 16 || slot == 17) {
            if (!this.kingHelpActive) {
                if (slot == 0) {
                    ++this.helpCount;
                }
                if (this.helpCount == 5) {
                    this.setKingHelp(12);
                } else {
                    this.setKingHelp(9);
                }
                this.cursor = -1;
            }
            return false;
        }
        if (this.iconIds[(int)this.activeSlot] >= 0) {
            this.cursor = -1;
            return false;
        }
        return this.canSummon(slot);
    }

	/**
	 * Resets the battle state. monsterX and monsterY are set before loadMonster because it
	 * positions the animator from them. For example, a 480 by 320 screen gives a 400 by 280 panel.
	 */
	protected void initBattle() {
		phase = 1;
		battleFlag = 0;
		selectedSkill = -1;
		hintStep = 0;
		dropCount = 0;
		scrollOffset = -screenHeight;
		lifeCount = 3;
		gameOver = false;
		waveCleared = false;
		targetIndex = -1;
		chosenSlotValue = 0;
		dsIndex = 0;
		monsterNum = 0;
		actionTicks = 0;
		panelWidth = screenWidth * 5 / 6;
		panelHeight = screenHeight * 7 / 8;
		monsterX = viewWidth - 380;
		monsterY = groundY;
		flagOffsets[0] = 0;
		rowCount = 4;
		// Starts the battle from the shared counters, which saveProgress writes back at the end.
		for (int i = 0; i < resourceCounts.length; i++) {
			resourceCounts[i] = GameDataTables.scoreBuffer[i];
		}
		loadMonster();
		MMain.onBattleStart();
	}

	/**
	 * The volume keys work even during a fade; every other key is ignored until both fade counters
	 * are at 1 or below. An open dialog takes precedence over all phase handling.
	 */
	@Override
	public void onKey(int keyCode) {
		if (!inputLocked) {
			if (keyCode == 24) {
				// volume up on the music stream
				int streamVolume = AudioUtil.getAudioManager().getStreamVolume(3);
				// Steps the music stream volume by one and clamps it at the maximum, so a press at
				// full volume changes nothing.
				int volume = streamVolume < AudioUtil.getAudioManager().getStreamMaxVolume(3) ? streamVolume + 1 : streamVolume;
				AudioUtil.getAudioManager().setStreamVolume(3, volume, 1);
			} else if (keyCode == 25) {
				// volume down on the music stream
				int streamVolume = AudioUtil.getAudioManager().getStreamVolume(3);
				int volume = streamVolume > 0 ? streamVolume - 1 : streamVolume;
				AudioUtil.getAudioManager().setStreamVolume(3, volume, 1);
			} else if (fadeOutTicks <= 1 && fadeInTicks <= 1) {
				if (inDialog) {
					// 4 is the back key
					if (keyCode == 4) {
						if (popupShown) {
							popupShown = false;
						} else if (compact) {
							compact = false;
						} else {
							// State 0 closes the overlay; any other state reopens the previous
							// dialog type, so dialogState 2 calls startLevel(1).
							switch (dialogState) {
							case 0:
								inDialog = false;
								break;
							default:
								startLevel(dialogState - 1);
								break;
							}
						}
					}
				} else if (phase == 6) {
					// 82 is the menu key
					if (keyCode == 82 && phaseTicks > 50) {
						if (kingMode == 1) {
							MMain.setScreen(host.menuScreen, -1);
						} else {
							changePhase((byte) 7);
						}
					}
				} else if (phase == 3) {
					if (keyCode == 82) {
						// With a popup shown, the menu key resets visited, but it closes the popup
						// only after 70 ticks. The return keeps the same press from also reaching
						// the countA check.
						if (popupShown) {
							for (int i = 0; i < visited.length; i++) {
								visited[i] = false;
							}
							visited[0] = true;
							if (phaseTicks > 70) {
								popupShown = false;
							}
							return;
						}
						if (countA == 36) {
							showMessage(13, (byte) 0);
						}
					}
				} else if (phase == 4) {
					if (keyCode == 82 && resultTicks >= 20) {
						// Pages go 0 to 3 (perfect clear with fewer than 6 bonuses) or 0 to 1,
						// then 3 to 1 and 1 to 2. Page 2 goes either to the offer on page 5 or to
						// phase 5. Resetting resultTicks to 1 makes each page wait 20 ticks before
						// it accepts the next press.
						if (resultPage == 0) {
							if (perfectClear && bonusCount < 6) {
								resultPage = 3;
							} else {
								resultPage = 1;
							}
							resultTicks = 1;
							resultScroll = 0;
						} else if (resultPage == 3) {
							resultPage = 1;
							resultTicks = 1;
							resultScroll = 0;
						} else if (resultPage == 1) {
							resultPage = 2;
							resultTicks = 1;
							resultScroll = 0;
						} else if (resultPage == 2) {
							if (!MMain.unlocked) {
								if (MMain.touchState > 3) {
									host.showOffer(0);
									resultPage = 5;
								} else {
									changePhase((byte) 5);
								}
							} else {
								changePhase((byte) 5);
							}
						} else if (resultPage == 5) {
							changePhase((byte) 5);
						}
					}
				} else if (phase == 0) {
					if (loadProgress >= loadTotal && keyCode == 82) {
						if (finishing) {
							confirmed = true;
						} else {
							confirmed = true;
						}
					}
				} else if (phase == 11) {
					if (keyCode == 82) {
						closeMenu();
						setTimer(0);
					}
				} else if (phase == 1) {
					if (keyCode == 4) {
						if (popupShown) {
							popupShown = false;
						} else {
							showMessage(20, (byte) 1);
						}
					}
				} else if (keyCode == 4) {
					// In the remaining phases the back key first drops the selected unit and
					// resets its status; only when no unit is selected does it open dialog type 0.
					if (unitSelected) {
						enemies[selectedUnit].status = 0;
						unitSelected = false;
					} else {
						startLevel(0);
						setTimer(2);
					}
				}
			}
		}
	}

    /**
     * The kingHp against enemyBaseY check runs first and blocks every slot. It returns true only
     * for a slot other than 0, 16 or 17 whose icon entry at activeSlot is empty. Unlike
     * handleConfirm, it never counts helpCount.
     */
    public boolean checkAction(byte slot) {
        if (this.kingHp >= this.enemyBaseY) {
            if (!this.kingHelpActive) {
                this.setKingHelp(10);
            }
        } else if (slot != 0 && slot != 16 && slot != 17) {
            if (this.iconIds[(int)this.activeSlot] >= 0) {
                this.cursor = -1;
            } else {
                return true;
            }
        } else {
            if (!this.kingHelpActive) {
                this.setKingHelp(9);
            }
            this.cursor = -1;
        }
        return false;
    }

	// the set type is not used: all missile frames share the first cache
	public Frame[] getSpriteSet(byte setType, int id) {
		// Searches slotCount + 1 ids in bufferA; on a miss it loads "msl" plus the id into the
		// next free entry and advances slotCount. gridA and bufferA need room past the last filled
		// entry.
		Frame[][] targetArray = gridA;
		byte[] idArray = bufferA;
		int count = slotCount;
		boolean found = false;
		Frame[] resultFrame = null;
		for (int i = 0; i < count + 1; i++) {
			if (idArray[i] == id) {
				found = true;
				resultFrame = targetArray[i];
				break;
			}
		}
		if (!found) {

			resultFrame = MMain.createSprite2("msl" + id);
			targetArray[count] = resultFrame;
			idArray[count] = (byte) id;
			slotCount++;
		}

		return resultFrame;
	}

	/**
	 * Maps up to 2, down to 3 and left to 1; every other key, right included, gives 0.
	 */
	public byte keyToDirection(int key) {
		switch (key) {
		case 19: // dpad up
			return 2;
		case 20: // dpad down
			return 3;
		case 21: // dpad left
			return 1;

		}
		return 0;
	}

	/**
	 * Reads the monster id from seedState for selectedSlot. An id of 0 or less means no monster:
	 * the animator is dropped and the label comes from strUnitDlg[20].
	 */
	public void loadMonster() {

		int idx = 0;
		pageIndex = 0;

		byte v = GameDataTables.seedState[selectedSlot];

		chosenSlotValue = v;
		hintIndex = -1;
		try {
			if (v > 0) {
				hintIndex = GameDataTables.slotMap[(int) (v - 1) * 2];
				script = null;
				monsterSprites = null;
				effect = null;
				// The old script, frames and animator are released and collected before the new
				// ones are allocated.
				System.gc();

				for (int ii = 0; ii < barValues.length; ii++) {
					barValues[ii] = 0;
				}

				script = new byte[100];

				for (int ii = 0; ii < script.length; ii++) {
					script[ii] = -1;
				}


				byte[] scrpt2 = GameDataTables.moveTables[(int) v][1];
				int index = 0;
				// The script is table [1] repeated four times, then table [0], then table [2]
				// unless it starts with -1. Lengths 3, 5 and 2 give 12 + 5 + 2 = 19 bytes, and
				// entries 19 to 99 stay -1.
				for (int ii = 0; ii < scrpt2.length * 4; ii++) {
					script[index] = scrpt2[ii % scrpt2.length];
					index++;
				}
				byte[] scrpt3 = GameDataTables.moveTables[(int) v][0];
				for (int ii = 0; ii < scrpt3.length; ii++) {
					script[index] = scrpt3[ii];
					index++;
				}
				byte[] scrpt4 = GameDataTables.moveTables[(int) v][2];

				if (scrpt4[0] != -1) {
					for (; idx < scrpt4.length; idx++) {
						script[index] = scrpt4[idx];
						index++;
					}
				}

				labelChars = (strUnitDlg[(int) (v) - 1]).toCharArray();

				dsIndex = 0;

				// Some ids with their scratchBuffer flag set load frames from named files with
				// pathPoints; all others load by the "mon_m<id>_" prefix with hitboxPoints.
				if (v == 19 && GameDataTables.scratchBuffer[0] == 1)
				{
					monsterSprites = MMain.createSpritesFromNames(GameResources.monMsFiles[0],
							GameDataTables.pathPoints[0],
							GameDataTables.spriteFrames[v][1]);

				} else if (v == 20 && GameDataTables.scratchBuffer[1] == 1)
				{
					monsterSprites = MMain.createSpritesFromNames(GameResources.monMsFiles[1],
							GameDataTables.pathPoints[1],
							GameDataTables.spriteFrames[v][1]);

				} else if (v == 12 && GameDataTables.scratchBuffer[2] == 1)
				{
					monsterSprites = MMain.createSpritesFromNames(GameResources.monMsFiles[2],
							GameDataTables.pathPoints[2],
							GameDataTables.spriteFrames[v][1]);

				} else if (v == 8 && GameDataTables.scratchBuffer[3] == 1)
				{
					monsterSprites = MMain.createSpritesFromNames(GameResources.monMsFiles[3],
							GameDataTables.pathPoints[3],
							GameDataTables.spriteFrames[v][1]);

				} else if (v == 10 && GameDataTables.scratchBuffer[3] == 1)
				{
					monsterSprites = MMain.createSpritesFromNames(GameResources.monMsFiles[4],
							GameDataTables.pathPoints[4],
							GameDataTables.spriteFrames[v][1]);

				} else if (v == 7 && GameDataTables.scratchBuffer[4] == 1)
				{
					monsterSprites = MMain.createSpritesFromNames(GameResources.monMsFiles[5],
							GameDataTables.pathPoints[5],
							GameDataTables.spriteFrames[v][1]);

				} else {
					monsterSprites = MMain.createSpritesFromPrefix("mon_m" + (int) v
							+ "_", GameDataTables.hitboxPoints[v],
							GameDataTables.spriteFrames[v][1]);
				}

				effect = new SpriteAnimator(monsterSprites, 0, true, 0, false, 0);

				effect.setPosX(monsterX - identity(10 ));
				effect.setPosY(monsterY - 30);
			} else {
				effect = null;
				labelChars = strUnitDlg[20].toCharArray();

			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		
		if (v > 0) {
			monsterAttack = GameDataTables.spriteFrames[v][12];
			// Three is added to each step of 25 over a base of 75, so a table value of 3 gives 75
			// + 75 = 150 hit points.
			monsterHp = 75 + GameDataTables.spriteFrames[v][8]*25;
		}
	}

	/**
	 * Keys 0 to 3 select a bitmap array; any other key gives null.
	 */
	public Bitmap[] getBitmaps(byte k) {

		Bitmap[] s = null;
		switch (k) {
		case 0:
			s = bitmapsA;
			break;
		case 1:
			s = attackBitmaps;
			break;
		case 2:
			s = effectImages;
			break;

		case 3:
			s = bitmapsB2;
			break;
		
		
		}
		return s;
	}

	/**
	 * Uses the same caching as getSpriteSet, with cache 1 on gridB and bufferB and cache 2 on
	 * gridC and bufferC. Callers must pass 1 or 2, because any other value leaves both arrays
	 * null. The fill counter is advanced through the field, since the local copy is not written
	 * back.
	 */
	public Frame[] getMonsterFrames(byte animState, int monsterId) {
		Frame[] frms = null;
		Frame[][] gridArray = null;
		byte[] bufferArray = null;
		int slotCounter = 0;
		if (animState == 1) {
			gridArray = gridB;
			bufferArray = bufferB;
			slotCounter = slotCount2;
		} else if (animState == 2) {
			gridArray = gridC;
			bufferArray = bufferC;
			slotCounter = slotCount3;
		}
		boolean exist = false;
		for (int ii = 0; ii < slotCounter + 1; ii++) {
			if (bufferArray[ii] == monsterId) {
				exist = true;
				frms = gridArray[ii];
				break;
			}
		}
		if (!exist) {

			if (monsterId == 19 && GameDataTables.scratchBuffer[0] == 1)
			{
				frms = MMain.createSpritesFromNames(GameResources.monMsFiles[0],
						GameDataTables.pathPoints[0],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;

			} else if (monsterId == 20 && GameDataTables.scratchBuffer[1] == 1)
			{
				frms = MMain.createSpritesFromNames(GameResources.monMsFiles[1],
						GameDataTables.pathPoints[1],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;

			} else if (monsterId == 12 && GameDataTables.scratchBuffer[2] == 1)
			{
				frms = MMain.createSpritesFromNames(GameResources.monMsFiles[2],
						GameDataTables.pathPoints[2],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;

			} else if (monsterId == 8 && GameDataTables.scratchBuffer[3] == 1)
			{
				frms = MMain.createSpritesFromNames(GameResources.monMsFiles[3],
						GameDataTables.pathPoints[3],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;

			} else if (monsterId == 10 && GameDataTables.scratchBuffer[3] == 1)
			{
				frms = MMain.createSpritesFromNames(GameResources.monMsFiles[4],
						GameDataTables.pathPoints[4],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;

			} else if (monsterId == 7 && GameDataTables.scratchBuffer[4] == 1)
			{
				frms = MMain.createSpritesFromNames(GameResources.monMsFiles[5],
						GameDataTables.pathPoints[5],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;

			} else {
				frms = MMain.createSpritesFromPrefix("mon_m" + monsterId
						+ "_", GameDataTables.hitboxPoints[monsterId],
						GameDataTables.spriteFrames[monsterId][1]);
				gridArray[slotCounter] = frms;
			}
			bufferArray[slotCounter] = (byte) monsterId;
			if (animState == 1) {
				slotCount2++;
			} else if (animState == 2) {
				slotCount3++;
			}
		}
		return frms;
	}

	/**
	 * Mode 0 raises touchState to countA when higher, and a perfect clear sets the first flagBits
	 * entry that isn't 1. Modes 0 and 3 keep the best stars at dataBuffer[countA - 1], so countA
	 * must be at least 1. In mode 3 an improvement pays (earnedPoints / 5) times the star gain:
	 * 100 points going from 1 to 3 stars adds 20 × 2 = 40. Mode 4 adds a tenth of earnedPoints.
	 */
	public void saveProgress() {
		if (kingMode == 0) {
			if (countA > MMain.touchState) {
				MMain.touchState = (byte) countA;
			}

			if (perfectClear) {
				for (int ii = 0; ii < GameDataTables.flagBits.length; ii++) {
					if (GameDataTables.flagBits[ii] != 1) {
						GameDataTables.flagBits[ii] = 1;
						break;
					}
				}
			}

			MMain.offsetX += earnedPoints;
		} else if (kingMode == 2) {
			// The tick count is stored in dirDown only when it is a multiple of 5, such as 15 but
			// not 16.
			if (idleTicks % 5 == 0) {
				MMain.dirDown = (byte) idleTicks;
			}
			MMain.offsetX += earnedPoints;
		}

		if (kingMode == 0 || kingMode == 3) {
			int offset = countA - 1;
			byte num = GameDataTables.dataBuffer[offset];
			if (stars > num) {

				GameDataTables.dataBuffer[offset] = (byte) stars;
				if (kingMode == 3) {
					MMain.offsetX += (earnedPoints / 5) * (stars - num);
				}
			}
		} else if (kingMode == 4) {
			MMain.offsetX += earnedPoints / 10;
		}

		MMain.dirUp = choice;
		MMain.lastTickTime = score;

		for (int i = 0; i < resourceCounts.length; i++) {
			GameDataTables.scoreBuffer[i] = resourceCounts[i];
		}

		// Slot values are written only for slots whose flagOffsets entry is not -1.
		for (int i = 0; i < slotDamage.length; i++) {
			if (flagOffsets[i + 1] != -1) {
				GameDataTables.frameScores[flagOffsets[i + 1]] = slotDamage[i];
			}
		}
		for (int i = 0; i < levels.length; i++) {
			if (flagOffsets[i + 1] != -1) {
				GameDataTables.frameTimings[flagOffsets[i + 1]] = levels[i];
			}
		}
		// Saving comes after every buffer is updated, so the saved data includes this battle.
		saveData();
		updateDialogState(true);

	}

	public void setState(byte st) {
		this.state = st;
	}

	@Override
	public void onKeyRelease(int keyCode) {}

	/**
	 * Reuses the two-entry array once it exists and loads both background layers for the current
	 * themeIndex.
	 */
	protected void loadUi() 
	{
		if (bgImages == null) {
			bgImages = new Bitmap[2];
		}
		for (int ii = 0; ii < 2; ii++) {
			bgImages[ii] = MMain
					.loadBitmap(GameResources.bgMapFiles[themeIndex][ii]);
		}
	}

	public boolean checkAchievement(int index) {
		boolean unlocked = true;
		// Gives true at most once per index: the achievement must be done and not yet rewarded,
		// and from index 2 up it must also not have been notified. unlockCode becomes index + 57,
		// so index 3 gives 60.
		if (achieveDone[index] == 1 && achieveRewarded[index] == 0 && (index < 2 || !achieveNotified[index])) {
			achieveRewarded[index] = 1;
			achieveNotified[index] = true;
			unlockCode = (byte) (index + 57);
		} else {
			unlocked = false;
		}
		return unlocked;
	}

	// returns the next line of the dialogue text, or null at the '@' end marker
	public char[] getCurDlg() {
		char[] line = null;
		curDialog = null;
		System.gc();
		dialogLength = 0;
		textState = 0;
		while (dialogText[textOffset + dialogLength] != '\n') {
			if (dialogText[textOffset] == '@') {
				return line;
			}
			dialogLength++;
		}
		curDialog = new char[dialogLength];
		System.arraycopy(dialogText, textOffset, curDialog, 0, dialogLength);
		textOffset += dialogLength + 1;
		line = curDialog;
		return line;
	}

	/**
	 * Switches the overlay to the options panel (state 5) with the selection and scrolling reset.
	 */
	public void showOptions() {
		dialogState = 5;
		shopItem = 0;
		actionStep = 0;
		scrollY = 0;
	}

	/**
	 * Reads the "rank" array from the JSON in strCurrent. Nine strings give a lineCount of 3. On a
	 * parse failure the error is printed, lines stays empty and lineCount stays 0; rankTimer is
	 * set only on success.
	 */
	public void loadRanking() {
		dialogState=1;
		rankIndex=0;
		lineCount=0;
		
		 lines = null;
		
		
		lines=new ArrayList<String>();
		
        try {
            JSONArray t = new JSONObject(strCurrent).getJSONArray("rank");
        	
        	for (int i = 0; i < t.length(); i++) {

				lines.add( t.getString(i));
				
               
            }
        	lineCount=t.length()/3;
        	rankTimer=4600;

        } catch (Exception e) {
        	System.out.println(e);
        }
	}

	/**
	 * Adds straight to shared counter 4 and refreshes the dialog state.
	 */
	public void addGold(int gold) {
		GameDataTables.scoreBuffer[4] += gold;
		updateDialogState(true);
	}

	/**
	 * An index outside the icon array gives null instead of throwing.
	 */
	public Bitmap getIcon(int index) {
		return index >= 0 && index < iconImages.length ? iconImages[index] : null;
	}

	/**
	 * Opens the turn panel (state 2) with end mode 1 in modes 2 and 4 and 0 in all others.
	 * unitCount becomes the number of nonzero flagBits entries.
	 */
	public void initTurn() {

		dialogState = 2;

		if (kingMode != 2 && kingMode != 4)
		{
			endMode = 0;
			
		}
		else
		{
			endMode = 1;
		}

		selectedIdx = 0;
		choiceCount = 0;
		unitCount = 0;

		compact = false;

		for (int i = 0; i < GameDataTables.flagBits.length; i++) {
			if (GameDataTables.flagBits[i] != 0) {
				unitCount++;

			}

		}
	}
}
