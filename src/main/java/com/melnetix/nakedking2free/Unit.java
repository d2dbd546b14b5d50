/*
 * Drives one allied battlefield unit: its stats, its per-tick decisions and its removal. The
 * constructor derives ranges and behaviour fields from the stats byte array, and applyStats sets
 * health, damage, defence and speed from those stats plus item and upgrade bonuses. update runs
 * each tick after the Fighter update and picks walk, idle or attack by actState, mode and kind,
 * reading and changing shared GameScene state. reset notifies the stage, spawning a follow-up
 * actor for some kinds, before the parent reset runs.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;

public class Unit extends Fighter {

	/**
	 * Shared by every Unit; each startMove overwrites it with a value from -20 to -40.
	 */
	static int shakeOffset;

	/**
	 * True when frameIndex is the second-to-last entry of the current action's frame row.
	 */
	boolean isLastFrame;
	byte attackMode;

	public Unit (
			GameScene stage,
			SpriteAnimator bodyAction, 
			byte[][] actions, 
			Bitmap[] sprites, 
			byte kind, 
			byte[] stats, 
			int slot
			) {
		
		super();
		
		debris = new SpriteEffect[3];
		this.stage = stage;
		this.frameTable = actions;
		this.renderer = bodyAction;
		this.cellCount = bodyAction.cells.length;
		this.kind = kind;
		this.slotIndex = slot;
		
		statusEffect = -1;
		isInvincible = false;
		isActing = false;

		this.stats = stats;
		hasMissiles = this.stats[2] >= 0;
		// Ranges are stats values in hundreds plus an offset from the slot column: stats[6]=1,
		// stats[7]=2 and slot 4 give minRange 100+1*2=102 and maxRange 200+1*15=215.
		minRange = this.stats[6]*100 + this.slotIndex % 3 * 2;
		maxRange = this.stats[7]*100 + this.slotIndex % 3 * 15;
		// A zero or negative result, such as stats[7]=0 in slot 3, falls back to 20.
		if (maxRange <= 0)
			maxRange = 20;

		// Assigned after the fallback, so it is never clamped; stats[7]=2 in slot 4 gives
		// 200+5+100=305.
		if (this.kind == 12 && GameDataTables.dungeonItems[2] == 1)
			maxRange = this.stats[7]*100 + this.slotIndex % 3 * 5 + 100;
		
		mode = this.stats[10];
		subType = this.stats[15];
		actionFrame = this.stats[11];
		attackMode = this.stats[12];
		attackSound = this.stats[16];

		bodyHeight = bodyAction.frameHeight;
		bodyWidth = bodyAction.frameWidth;
		
		for (int i = 0; i < 3; i++) {
			debris[i] = new SpriteEffect (sprites);
		}
	}

	@Override
	public void reset () {    	
    		// Cleared for the kinds that spawn a follow-up actor below; the flag is then passed to
    		// allyRemoved.
    		boolean autoQueue = true;
    	
		isInvincible = false;
		
		if ((kind == 16) || (kind == 17))
			stage.heroType = -1;
		if (kind == 12) {
			stage.spawnActor ((byte)11, (byte)-1, getX(), getY());
			autoQueue = false;
		} else if (kind == 7) {
			if (GameDataTables.dungeonItems[4] == 1) {
				stage.spawnActor ((byte)6, (byte)-1, getX(), getY());
			} else {
				stage.spawnActor ((byte)1, (byte)-1, getX(), getY());
			}
			
			autoQueue = false;
		} else if (kind == 3) {
			stage.spawnActor ((byte)4, (byte)-1, getX(), getY());
			autoQueue = false;
		} else if (kind == 10) {
			stage.spawnActor ((byte)9, (byte)-1, getX(), getY());		
			autoQueue = false;
		} else if (kind == 9) {
			stage.spawnActor ((byte)8, (byte)-1, getX() - 50, getY());
			autoQueue = false;
		} else if (57 <= kind && kind <= 60) {
			// Kinds 57 to 60 map to heroSkillActive slots 0 to 3.
			GameScene.heroSkillActive[kind - 57] = false;
			if (kind == 58) {
				stage.applyEffectToRange (getX(), 160, (byte)0, (byte)4);
				stage.fireRing (getX(), GameConstants.groundY, (byte)0, 1.5f);
				stage.launchEffect (getX(), GameConstants.groundY, (byte)1);
				
				GameScene.soundPlayer.playSoundEffect (35, MMain.volumeAtX(getX()));
			}
		}
		
		if (stage.hitAlly == this)
			stage.hitAlly.setVisible (false);
		
		// Only kinds 0 to 20 notify the stage, and the parent reset runs after every stage call
		// above.
		if (kind >= 0 && kind <= 20)
			stage.allyRemoved (autoQueue, kind);
		
		super.reset();
	}
    
	@Override
	public void startMove (int x, int y, byte type) {
		statusEffect = -1;
		isInvincible = false;
		facingRight = true;
	
		if (kind == 0) {
			facingRight = false;
			startWalk ((byte)1);
		} else if (kind == 18) {
			enterIdle ();
		} else 
			startWalk ((byte)0);

		// For example, frame 7 in slot 1 gives (7+1)%5=3, so the offset is -20-15=-35.
		shakeOffset = -20 - (stage.frame + slotIndex) % 5 * 5;
		super.startMove (x, y, type);
	}

	@Override
	public void update () {		
		super.update ();
		
		// While charging or frozen, only the parent update runs and no decision below is taken.
		if (chargingAttack || isFrozen)
			return;

		Unit hitAlly = stage.hitAlly;
		
		// When actState is outside frameTable, isLastFrame keeps its value from an earlier tick.
		if (actState < frameTable.length)
			isLastFrame = frameTable[actState].length - 2 == frameIndex;
		// State 0 decides only on its last frame, then restarts the row at frame 0 so the loop
		// repeats.
		if (actState == 0) {
			if (isLastFrame) {
				// Kind 11 first searches behind with a negated range; a hit there turns it to side
				// 1 and attacks in phase 2, otherwise it faces side 0 and searches ahead.
				if (kind == 11) {
					targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, -maxRange, -minRange);
					if (targetDistance > minRange) {
						if (stage.phase == 2) {
							setSide ((byte)1);
							enterAttack ();
						}
					} else {
						setSide ((byte)0);
						targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, minRange, maxRange);
						if (targetDistance > minRange) {
							if (stage.phase == 2) {
								enterAttack ();
							}
						} else {
							startWalk ((byte)0);
						}
					}
				} else if (kind == 18) {
					// Kind 18 can call enterAttack twice in one tick: once for a target and again
					// for a hurt or jumping hitAlly within maxRange; such an ally out of range,
					// unless also kind 18, makes it walk toward that ally.
					targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, minRange, maxRange);
					if (targetDistance > minRange)
						enterAttack ();
					if (hitAlly != null && hitAlly.visible) {
						if (Math.abs(hitAlly.getX() - getX()) < maxRange) {
							if (hitAlly.health < hitAlly.maxHealth)
								enterAttack ();
							else if (hitAlly.isJumping)
								enterAttack ();
						} else {
							if (hitAlly.kind != 18) {
								if (hitAlly.health < hitAlly.maxHealth || hitAlly.isJumping) {
									if (hitAlly.getX() - getX() > 0)
										startWalk ((byte)0);
									else
										startWalk ((byte)1);
								}
							}
						}
					} else if (targetDistance > minRange) {
						enterAttack ();
					} else {
						enterIdle ();
					}
				} else if (kind == 84) {
					if (MMain.randomInt(10) < 2) {
						if (side == 1)
							startWalk ((byte)0);
						else
							startWalk ((byte)1);
					}
				} else {
					if (kind == 58) {
						targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, -maxRange, maxRange);
					} else {
						targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, minRange, maxRange);
					}
					// Only a distance above minRange counts as a target, and mode 2 stays idle
					// even then.
					if (targetDistance > minRange) {
						if (mode == 2)
							enterIdle ();
						else
							enterAttack ();
					} else if (kind == 58) {
						enterIdle ();
					} else if (renderer.hidden == false) {
						startWalk ((byte)0);
					}
				}
				frameIndex = 0;
			}
		} else if (actState == 1) {
			if (side == 1) {
				// Mode 0 shuttles: side 1 turns back at playerCastleX-270 or in phase 3, and side
				// 0 turns around near playerCastleX-30 in phase 2, adding playerMinerIncome to
				// playerBudget.
				if (mode == 0) {
					if (stage.phase == 3) {
						setSide ((byte)0);
					} else if (getX() <= (stage.playerCastleX - 270)) {
						setSide ((byte)0);
					}
				} else if (mode == 6) {
					if (hitAlly != null && hitAlly.visible) {
						if (Math.abs(hitAlly.getX() - getX()) < maxRange) {
							if (hitAlly.getX() - getX() > 0)
								setSide ((byte)0);
							else
								setSide ((byte)1);
							enterAttack ();
						}
					} else {
						enterIdle ();
					}
				} else if (kind == 16 || kind == 17) {
					if (getX() <= stage.playerCastleX) {
						setSide ((byte)0);		
					}
				}
				else if (kind == 6 || kind == 7 || kind == 19) {
					// These kinds turn back once off the left of the play area, or once
					// attackDelay, counted down on each last frame, reaches 0.
					if (getX() + stage.cameraOffset < GameView.playLeft) {
						enterIdle ();
						setSide ((byte)0);
					} else if ((isLastFrame)) {
						attackDelay -= 1;
						if (attackDelay <= 0){
							enterIdle ();
							setSide ((byte)0);
						}
					}
				}
			} else if (side == 0) {
				if (mode == 0) {
					if (stage.phase == 2) {
						if (getX() >= stage.playerCastleX - 30) {
							stage.playerBudget += stage.playerMinerIncome;
							stage.flashPending = true;
							setSide ((byte)1);
						}
					}
				} else if (mode == 6) {
					targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, minRange, maxRange);
					if (targetDistance > minRange) {
						enterAttack ();
					} else {
						if (getX() > stage.enemyCastleX - maxRange)
							enterIdle ();
					}
					if (hitAlly != null && hitAlly.visible) {
						if (Math.abs(hitAlly.getX() - getX()) < maxRange) {
							if (hitAlly.health < hitAlly.maxHealth)
								enterAttack ();
						}
					}
				} else if (57 <= kind && kind <= 60) {
					// Kinds 57 to 60 move until y reaches groundY, then clamp to it, go idle and
					// call setVib.
					if (getY() >= GameConstants.groundY) {
						setY (GameConstants.groundY);
						enterIdle ();
						stage.setVib ((byte)0);
					}
				} else if (kind == 16 || kind == 17) {
					if (getX() >= stage.heroTurnX) {
						setSide ((byte)1);
					}
				} else if (kind == 11) {
					targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, -maxRange, -minRange);
					if (targetDistance > minRange) {
						if (stage.phase == 2) {
							setSide ((byte)1);
							enterAttack ();
						}
					} else {
						setSide ((byte)0);
						targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, minRange, maxRange);
						if (targetDistance > minRange) {
							if (stage.phase == 2) {
								if (mode == 2)
									enterIdle ();
								else
									enterAttack ();
							}
						}
					}
				} else {
					targetDistance = stage.findTargetDistance (getX(), (byte)0, kind, minRange, maxRange);
					if (targetDistance > minRange) {
						if (mode == 2)
							enterIdle ();
						else
							enterAttack ();
					}
				}
			}
			// Kind 84 goes idle after a single walk row.
			if (isLastFrame) {
				frameIndex = 0;
				if (kind == 84)
					enterIdle ();
			}
		} else if (actState == 2) {
			if (isLastFrame) {				
				// Kinds 16 and 17 resume walking on their current side after the attack; other
				// kinds go idle.
				if (kind == 16 || kind == 17) {
					if (kind == 16) {
						effects[2].launchTyped (getX() - GameView.identity(20), getY() - GameView.identity(20), (byte)1);	
						GameScene.soundPlayer.playSoundEffect (26, MMain.volumeAtX(getX()));
					}
					startWalk (side);
				} else
					enterIdle ();
			} else {
				// while stunRecover remains, hold the frame two before the action frame
				if (stunRecover > 0) {
					// Stepping back one frame each time actionFrame-2 is reached spends one
					// stunRecover.
					if (frameIndex == actionFrame - 2) {
						frameIndex --;
						stunRecover --;
					}
				}
				
				if (mode == 3) {
					if (frameIndex == actionFrame) {
						// Free missiles of type 3 or 11 spawn at a negative y; kind 59 sends only
						// the first one, while other kinds send all, from x-200 for i=0 to x+100
						// for i=3. Any other type sends one from the unit's position.
						for (int i = 0; i < missileCount; i++) {
							if (missiles[i].active == false) {
								if (missiles[i].actionType == 3 || missiles[i].actionType == 11) {
									if (kind == 59) {
										missiles[i].spawn (getX() - 200 + MMain.randomInt(5) * 100, -120, facingRight);
										break;
									} else {
										// every free missile is launched, spread out along x
										missiles[i].spawn (getX() - 200 + i * 100, -MMain.randomInt(5) * 120, facingRight);
									}
								} else {
									missiles[i].spawn (getX(), getY(), facingRight);
									if (missiles[i].actionType == 1)
										missiles[i].setTotalTime (targetDistance + GameView.identity(30));
									break;
								}
							}
						}
					}
				} else if (mode == 6) {
					// Mode 6 acts on every frame after actionFrame, healing a visible hitAlly by
					// baseDamage and ending its jump; at actionFrame it only launches effect 2
					// above the body.
					if (frameIndex > actionFrame) {
						stage.findTargetInRange (this, null, maxRange, 100, (byte)0, savedDamage);
						if (hitAlly != null && hitAlly.visible) {
							hitAlly.heal (baseDamage);
							if (hitAlly.isJumping)
								hitAlly.setJumping (false);
						}
					} else if (frameIndex == actionFrame) {
						effects[2].launch (getX(), getY() - bodyHeight - 50);
					}
				} else if (mode == 5) {
					if (frameIndex == actionFrame) {
						// reset runs before the area hit, so the removal and any follow-up spawn
						// happen first; kind 58 passes fixed arguments 200 and 100 instead of its
						// ranges.
						reset ();
						if (kind == 58) {
							stage.findTargetInRange (this, null, 200, 100, (byte)2, savedDamage);
						} else {
							stage.findTargetInRange (this, null, minRange, maxRange, (byte)2, savedDamage);
							GameScene.soundPlayer.playSoundEffect (23, MMain.volumeAtX(getX()));
						}
					}
				} else if (mode == 1) {
					if (frameIndex == actionFrame) {
						if (kind == 16) {
							stage.spawnActor (stage.heroSkillUnit, (byte)-1, getX() + GameView.identity(30), 0);
						} else {
							int damageResponse;
							if (kind == 17) {
								if (side == 0)
									damageResponse = stage.findTargetInRange (this, null, 50, 50, (byte)2, savedDamage);
								else
									damageResponse = stage.findTargetInRange (this, null, 100, 50, (byte)2, savedDamage);
							} else {
								damageResponse = stage.findTargetInRange (this, null, minRange, 50, (byte)0, savedDamage);
							}
							
								// Only a result other than -1 plays a sound or triggers the kind
								// 20 extras.
								if (damageResponse != -1) {
									if (kind == 20) {
										if (stage.hitMonster != null) {
											if (stage.hitMonster.isBoss == false) {
												if (MMain.randomInt(10) < 1) {
													stage.hitMonster.setJumping (true);
													GameScene.soundPlayer.playSoundEffect (17, MMain.volumeAtX(getX()));
													stage.setVib ((byte)0);
												} else
													GameScene.soundPlayer.playSoundEffect (attackSound, MMain.volumeAtX(getX()));
											} else
												GameScene.soundPlayer.playSoundEffect (attackSound, MMain.volumeAtX(getX()));
										} else {
											GameScene.soundPlayer.playSoundEffect (attackSound, MMain.volumeAtX(getX()));
										}
										// The threshold drops from 7 to 6 when dungeonItems[1] is
										// 1, so one more random value passes; each free missile
										// then carries half of savedDamage, for example 40 gives
										// 20.
										if (MMain.randomInt (10) > (GameDataTables.dungeonItems[1] == 1 ? 6 : 7)) {
											for (int i = 0; i < missileCount; i++) {
												if (missiles[i].active == false) {
													missiles[i].spawn (getX(), getY(), facingRight);
													missiles[i].damage = savedDamage / 2;
												}
											}
											
											stage.setVib ((byte)3);
										} else
											stage.setVib ((byte)0);
									} else {
										GameScene.soundPlayer.playSoundEffect (attackSound, MMain.volumeAtX(getX()));
									}
								}
						}
					}
					if (kind == 17) {
						if (frameIndex < 3)
							stage.highlight = false;
					} else if (kind == 16) {
						if (frameIndex == 3)
							GameScene.soundPlayer.playSoundEffect (43, MMain.volumeAtX(getX()));
					}
				}
			}
		} else if (actState == 7) {
			// The unit hides once deathTicks passes 10.
			deathTicks += 1;
			if (deathTicks > 10) {
				setVisible (false);
			}
		}
	}

	/**
	 * The item becomes statusEffect; values 0 to 2 add a bonus and set isActing. For example,
	 * stats[0]=2 and stats[3]=3 give maxHealth 160 and baseDamage 20, or 35 with item 0.
	 */
	public void applyStats(byte item) {
		statusEffect = item;
    	
		maxHealth = stats[0]*30 + 100;
		baseDamage = stats[3]*5 + 5;
		defence = stats[5];
		speed = stats[4];
		
		if (statusEffect >= 0 && statusEffect <= 2) {
			isActing = true;
			
			if (statusEffect == 1) {
				maxHealth = stats[0]*30 + 100;
				maxHealth += MMain.scaleValue (maxHealth, 30, 100);
				defence = stats[5] + 4;
			} else if (statusEffect == 0) {
				baseDamage = stats[3]*5 * 2 + 5;
				speed = stats[4] + 2;
			} else if (statusEffect == 2) {
				invincibleTimer = 300;
				isInvincible = true;
			}
		}

		// Kinds 0 to 20 scale by their unitKindLevels entry, with kind 8 using half of it and no
		// damage bonus; only the first matching dungeon item branch applies.
		if (kind < 21) {
			int score = GameDataTables.unitKindLevels[kind];
			if (kind == 8) {
				maxHealth += MMain.scaleValue (maxHealth, score / 2, 100);
			} else {
				maxHealth += MMain.scaleValue (maxHealth, score, 100);
				baseDamage += MMain.scaleValue (baseDamage, score, 100);
			}
			
			if (kind == 20 && GameDataTables.dungeonItems[1] == 1) {
				baseDamage += MMain.scaleValue (baseDamage, 20, 100);
			} else if (kind == 12 && GameDataTables.dungeonItems[2] == 1) {
				baseDamage += MMain.scaleValue (baseDamage, 20, 100);
				speed = stats[4] + 3;
			} else if ((kind == 8 || kind == 10) && GameDataTables.dungeonItems[3] == 1) {
				maxHealth += MMain.scaleValue (maxHealth, 30, 100);
				defence += 10;
			} else if (kind == 7 && GameDataTables.dungeonItems[4] == 1) {
				maxHealth += MMain.scaleValue (maxHealth, 30, 100);
				defence += 10;
				// Set after the item check above, so isActing is not set by this.
				statusEffect = 1;
			}  
		} else if (57 <= kind && kind <= 60) {
    		// With unitKindLevels[16] at 6, this adds 24 health and 3 damage.
    		maxHealth += GameDataTables.unitKindLevels[16] * 4;
			baseDamage += GameDataTables.unitKindLevels[16] / 2;
    	}
		
		// Health is filled to the final maxHealth only after every bonus is applied.
		health = maxHealth;
	}
}
