/*
 * Sets up and runs a battle scene. onTick resets state, picks the level id and difficulty from
 * gameMode and MMain's static input fields, and loads every bitmap set. It then builds fixed pools
 * of waves, effects, spins and help sprites before calling processKeyQueue and initLevel.
 * spawnMonster first reuses an invisible monster of the same type and otherwise builds a BossUnit
 * in the first empty monster slot. The pool methods take the first entry that is not alive and
 * drop the request when all ten are busy.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class GameScene extends GameView {
	/**
	 * Shared across scenes; values 0 to 4 decide how onTick derives levelId.
	 */
	static byte gameMode;
	/**
	 * Indexed in parallel with unlockThresholds and unlockCounters; selectStage writes 1, 0 and
	 * false into entry i once its threshold is reached.
	 */
	static final int[] complexities;
	static final int[] unlockCounters;
	static final int[] unlockThresholds;
	static final boolean[] scopedUnlockFlags;
	Bitmap[] groupMonsterFrames;
	Bitmap[] uiFrames;
	Bitmap[] suFrames;
	Bitmap ruiImage0;
	Bitmap ruiImage1;
	Bitmap m61Image;
	Bitmap[] auxFrames;
	Bitmap[] markerFrames;
	Bitmap[] panelFrames;
	Bitmap[] nmgFrames;
	/**
	 * Temporary frames passed to queueSprites; spawnMonster sets it back to null after building a
	 * monster.
	 */
	Frame[] queuedSprites;
	MMain main;
	/**
	 * spawnMonster hands renderers[rendererNumber - 1] to a new BossUnit, so it must be at least 1
	 * whenever a monster is built.
	 */
	int rendererNumber;
	int frameCounter;
	byte playerOption;
	int challengeLevel;
	int levelId;
	int selectedStage;
	int auxCounter;
	int helpUseCount;
	/**
	 * Counts help launches; useHelp refuses more than 10 in mode 0 and 5 in other modes.
	 */
	int helpState;
	boolean finished;
	byte difficulty;
	SpriteAnimator[] renderers;
	int phase;
	int unitCount;
	/**
	 * Loop bound for reusing monsters and for applyEffectToRange; it grows by one per newly built
	 * monster.
	 */
	int monsterCount;
	Bitmap[] uiIcons;
	Bitmap[] bldFrames;
	int selectedIndex;
	BossUnit[] monsters;
	Unit[] units;
	BossUnit activeMonster;
	Unit activeUnit;
	Fighter fighter;
	SceneObject[] sceneObjects;
	SpriteEffect2[] effects;
	SpriteEffect2[] altEffects;
	WaveSprite[] waves;
	SpinSprite[] spins;
	BallSprite[] helpSprites;
	Bitmap[] basicMonsterFrames;
	Bitmap[] bufFrames;
	Bitmap[] specialMonsterFrames;
	Bitmap[] heavyMonsterFrames;
	Bitmap[] extraMonsterFrames;
	Paint paint2 = new Paint();
	/**
	 * Nine slots where -1 means empty; onTick copies each positive seedState entry into the same
	 * index.
	 */
	byte[] benchSlots = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Indexed by spawnMonster's slot argument and zeroed when a monster spawns for that slot.
	 */
	final int[] spawnTimers = new int[40];
	/**
	 * onTick sets slot 0 to 0 and the other slots to -1.
	 */
	final byte[] selectionSlots = new byte[5];

	/**
	 * Activates the chosen unit with a value picked by stage and scratchBuffer[5]: 650 or 500 on
	 * stage 16, and 900 or 700 on other stages.
	 */
	public void selectStage(final byte stage, final int unitIndex) {
		this.selectedStage = stage;
		this.selectedIndex = unitIndex;

		if (stage == 16) {
			units[selectedIndex].setActive(true,
					GameDataTables.scratchBuffer[5] != 0 ? 650 : 500);
			// unlock every entry whose threshold the stage value has reached
			for (int i = 0; i < unlockThresholds.length; ++i) {
				// The test uses <=, so a threshold of 300 with a stage score of 300 unlocks.
				if (unlockThresholds[i] <= GameDataTables.stageScores[stage]) {
					complexities[i] = 1;
					unlockCounters[i] = 0;
					scopedUnlockFlags[i] = false;
				}
			}
		} else {
			units[selectedIndex].setActive(true,
					GameDataTables.scratchBuffer[5] != 0 ? 900 : 700);
		}
		// Only on level 16, a help message is chosen (5 on stage 16, otherwise 13) and helpState
		// becomes 1.
		if (levelId == 16) {
			if (stage == 16) {
				setKingHelp(5);
			} else {
				setKingHelp(13);
			}
			this.helpState = 1;
		}
	}

	public void spawnMonster(final byte type, final int slot, final int x, int y) {
		// Type 55 ignores the passed y and sits 200 above groundY, offset by 10 times
		// MMain.randomInt(3).
		if (type == 55) {
			y = Screen.groundY - 200 + MMain.randomInt(3) * 10;
		}

		// reuse an idle monster of the same type if there is one
		for (int i = 0; i < this.monsterCount; ++i) {
			if (this.monsters[i] != null && !this.monsters[i].visible
					&& this.monsters[i].typeId == type) {
				this.monsters[i].startMove(x, y, type);

				// A negative slot means no spawn timer is tied to this monster.
				if (slot >= 0) {
					this.spawnTimers[slot] = 0;
				}
				return;
			}
		}
		// At most 100 slots are scanned; if none is null, the request is dropped silently.
		for (int j = 0; j < 100; j++) {
			if (this.monsters[j] == null) {
				final byte[] definition = GameDataTables.spriteFrames[type];
				this.queuedSprites = getMonsterFrames((byte) 2, type);
				queueSprites(queuedSprites, 0, false, true, 0);

				// Picks the frame set by type: 54 and 56 use special frames, 50 to 53 and 66 use
				// group frames, 49, 55 and 65 use heavy frames, and all others use basic frames.
				if (type == 54 || type == 56) {
					this.monsters[j] = new BossUnit(this, this.renderers[this.rendererNumber - 1],
							GameDataTables.moveTables[type], this.specialMonsterFrames, type, definition, j);
				} else if ((50 <= type && type <= 53) || type == 66) {
					this.monsters[j] = new BossUnit(this, this.renderers[this.rendererNumber - 1],
							GameDataTables.moveTables[type], this.groupMonsterFrames, type, definition, j);
				} else if (type == 49 || type == 55 || type == 65) {
					this.monsters[j] = new BossUnit(this, this.renderers[this.rendererNumber - 1],
							GameDataTables.moveTables[type], this.heavyMonsterFrames, type, definition, j);
				} else {
					this.monsters[j] = new BossUnit(this, this.renderers[this.rendererNumber - 1],
							GameDataTables.moveTables[type], this.basicMonsterFrames, type, definition, j);
				}
				this.monsters[j].init();

				// A non-negative definition[2] is a trap index; the shared trap row's byte 2 is
				// overwritten with this monster's ownerIndex before attachTrap.
				if (definition[2] >= 0) {
					final byte trapIndex = definition[2];
					final byte[] trapDefinition = GameDataTables.trapDefinitions[trapIndex];
					this.queuedSprites = getSpriteSet((byte) 0, trapIndex);
					queueSprites(queuedSprites, 0, false, true, 0);
					trapDefinition[2] = (byte) this.monsters[j].ownerIndex;
					this.monsters[j].attachTrap(this.queuedSprites, trapDefinition,
							GameDataTables.trapMoveTables[trapIndex],
							getBitmaps(trapDefinition[5]));
				}
				// Movement starts only after init and trap attachment, so the monster is complete
				// when it becomes visible.
				this.monsters[j].startMove(x, y, type);

				if (slot >= 0 && slot < this.spawnTimers.length) {
					this.spawnTimers[slot] = 0;
				}
				// Drops the reference to the loaded frames and asks for a garbage collection after
				// the load.
				this.queuedSprites = null;
				System.gc();
				++this.monsterCount;
				return;
			}
		}
	}

	@Override
	public void onTick(final int requestedLevel) {
		int level = 0;
		this.frameCounter = 0;
		this.phase = 1;
		this.finished = false;
		this.soundPlayer.reset();
		this.resetScene();
		// -1 means the level comes from MMain: mode 2 caps dirDown at 55 once it reaches 60, so 42
		// gives levelId 142 and 75 gives 155.
		if (requestedLevel == -1) {
			if (GameScene.gameMode == 0) {
				this.levelId = MMain.touchState;
				this.difficulty = MMain.dirRight;
			} else if (GameScene.gameMode == 1) {
				this.levelId = 0;
				this.difficulty = 2;
			} else if (GameScene.gameMode == 2) {
				if (MMain.dirDown >= 60) {
					level = 55;
				} else {
					level = MMain.dirDown;
				}
				this.levelId = 100 + level;
				this.challengeLevel = level;
			}
		} else if (GameScene.gameMode == 3) {
			this.levelId = requestedLevel;
		} else if (GameScene.gameMode == 4) {
			this.levelId = requestedLevel + 100;
			this.challengeLevel = requestedLevel;
		}
		this.selectionSlots[0] = 0;
		for (int i = 1; i < this.selectionSlots.length; ++i) {
			this.selectionSlots[i] = -1;
		}
		this.playerOption = MMain.dirUp;
		this.bldFrames = MMain.loadBitmapsNumbered("ui_bld", 15);
		this.panelFrames = MMain.loadBitmapsFromNames(GameResources.panelFiles);
		this.waves = new WaveSprite[10];

		final Bitmap[] waveBitmaps = MMain.loadBitmapsFromNames(GameResources.waveFiles);
		for (int i = 0; i < 10; ++i) {
			this.waves[i] = new WaveSprite(waveBitmaps);
		}
		this.effects = new SpriteEffect2[10];
		final Bitmap[] effectBitmaps = MMain.loadBitmapsFromNames(GameResources.effectFiles);
		for (int i = 0; i < 10; ++i) {
			this.effects[i] = new SpriteEffect2(effectBitmaps);
		}
		this.spins = new SpinSprite[10];
		final Bitmap[] spinBitmaps = MMain.loadBitmapsFromNames(GameResources.spinFiles);
		for (int i = 0; i < 10; ++i) {
			this.spins[i] = new SpinSprite(spinBitmaps);
		}
		this.altEffects = new SpriteEffect2[10];
		final Bitmap[] altEffectBitmaps = MMain.loadBitmapsFromNames(GameResources.altEffectFiles);
		for (int i = 0; i < 10; ++i) {
			this.altEffects[i] = new SpriteEffect2(altEffectBitmaps);
		}
		this.nmgFrames = MMain.loadBitmapsNumbered("nmg", 21);
		this.ruiImage0 = MMain.loadBitmap("ui_rui0");
		this.ruiImage1 = MMain.loadBitmap("ui_rui1");
		this.markerFrames = MMain.loadBitmapsFromNames(GameResources.markerFiles);
		this.specialMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.animationFrames[0]);
		this.basicMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.animationFrames[1]);
		this.groupMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.animationFrames[4]);
		this.heavyMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.animationFrames[2]);
		this.extraMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.animationFrames[3]);
		this.bufFrames = MMain.loadBitmapsFromNames(GameResources.bufFiles);
		this.uiFrames = MMain.loadBitmapsNumbered("ui_ui", 39);
		this.suFrames = MMain.loadBitmapsNumbered("ui_su", 39);
		// Eleven icons: eight gm images at 0 to 7, then three mui images at 8 to 10.
		this.uiIcons = new Bitmap[11];
		for (int i = 0; i < 8; ++i) {
			this.uiIcons[i] = MMain.loadBitmap(GameResources.uiGmFiles[i]);
		}
		for (int i = 0; i < 3; ++i) {
			this.uiIcons[i + 8] = MMain.loadBitmap(GameResources.uiMuiFiles[i]);
		}
		// Loaded only once and kept for later ticks.
		if (this.m61Image == null) {
			this.m61Image = MMain.loadBitmap("mon_m61_0");
		}
		this.helpSprites = new BallSprite[6];
		for (int i = 0; i < 6; ++i) {
			// Help sprite i takes its frame count from slotWeights[i * 3].
			this.helpSprites[i] = new BallSprite(this,
					MMain.loadBitmapsFromNamesRange(GameResources.itemFiles[i], 0, GameDataTables.slotWeights[i * 3]));
		}

		// seedState must have no more than nine entries, or benchSlots overflows.
		for (int i = 0; i < GameDataTables.seedState.length; ++i) {
			if (GameDataTables.seedState[i] > 0) {
				this.benchSlots[i] = GameDataTables.seedState[i];
			}
		}
		// Runs only after every asset and pool exists, since level setup may use them.
		this.processKeyQueue();
		this.initLevel();
	}

	/**
	 * Refuses when that help sprite is still visible or the use limit is reached; otherwise it
	 * starts the sprite at ground level, counts the use and plays sound 28.
	 */
	public void useHelp(final int index, final int x) {
		int limit;
		if (GameScene.gameMode == 0) {
			limit = 10;
		} else {
			limit = 5;
		}
		if (this.helpSprites[index].visible) {
			return;
		}
		if (this.helpUseCount >= limit) {
			return;
		}
		this.helpSprites[index].start((byte) index, x, Screen.groundY);
		++this.helpUseCount;
		soundPlayer.play(28, false);
	}

	/**
	 * Uses the first effect that is not alive; when all ten are busy, nothing launches.
	 */
	public void launchEffect(final int x, final int y, final byte type) {
		for (int i = 0; i < 10; ++i) {
			if (!this.effects[i].alive) {
				this.effects[i].launchTyped(x, y, type);
				break;
			}
		}
	}

	/**
	 * Side 1 targets units and any other side targets monsters; paused or invisible fighters are
	 * skipped.
	 */
	public void applyEffectToRange(final int centerX, final int width, final byte side, final byte effect) {
		final int count = (side == 1) ? this.unitCount : this.monsterCount;
		for (int i = 0; i < count; ++i) {
			Fighter fighter;
			if (side == 1) {
				fighter = this.units[i];
			} else {
				fighter = this.monsters[i];
			}
			if (fighter != null) {
				if (fighter.visible && !fighter.renderer.paused) {
					final int x = fighter.getX();
					// The band is inclusive and uses integer halves: center 100 with width 51
					// covers x from 75 to 125.
					if (centerX - width / 2 <= x && x <= width / 2 + centerX) {
						// Effect codes not listed here do nothing.
						if (effect == 1) {
							fighter.setDash(true);
						} else if (effect == 4) {
							fighter.setCharge(true, 20);
						} else if (effect == 5) {
							fighter.setBlock(true, 3);
						} else if (effect == 2) {
							fighter.resetAction();
							fighter.spawnDust();
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the first wave that is not alive; the ring is dropped when all ten are active.
	 */
	public void fireRing(final int x, final int y, final byte type, final float scale) {
		for (int i = 0; i < 10; ++i) {
			if (!this.waves[i].alive) {
				this.waves[i].reset(x, y, type, scale);
				break;
			}
		}
	}

	/**
	 * Works the same way on the spin pool, with an int type instead of a byte.
	 */
	public void fireSpark(final int x, final int y, final int type, final float scale) {
		for (int i = 0; i < 10; ++i) {
			if (!this.spins[i].alive) {
				this.spins[i].reset(x, y, type, scale);
				break;
			}
		}
	}

}
