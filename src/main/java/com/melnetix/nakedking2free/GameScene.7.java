/*
 * Holds the state of one game screen and drives its per-frame board scrolling, wave spawning,
 * sprite depth order and all touch input. Touch handling scales raw pixels into layout space, then
 * routes each touch by the dialog flag, any pending popup id, the current mode and sub-states such
 * as nextPhase, drawMode and battleFlag. Each route hit-tests UiLayout.spriteRects and changes
 * fields that other methods read. slideBoard moves the camera counters and every active sprite
 * array by the same distance, so their relative layout holds. advanceMonster drains a circular
 * spawn queue first, and only then loads the next wave from five-byte records in mapData.
 */
package com.melnetix.nakedking2free;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

public class GameScene extends GameView {
    /**
     * Static, so the value is shared by every GameScene instance; slideBoard reads it to gate the
     * end-of-scroll handshake.
     */
    static byte mode2;
    Bitmap backgroundImage;
    Bitmap frameImage;
    MMain main;
    boolean finishing;
    byte startMode;
    int dCount;
    int entryCount;
    byte choice;
    int timerCount;
    int countA;
    byte mode;
    byte pendingPhase;
    int exitRequest;
    int endY;
    int oldStartX;
    int startX;
    int maxScroll;
    int tCount;
    int markerX;
    boolean skipSpawns;
    boolean bossWave;
    boolean syncReceived;
    boolean highlight;
    byte[] mapData;
    byte wave;
    byte monStepMax;
    int rewardTimer;
    boolean rewardPending;
    int modeSlot;
    int selectedCol;
    int selectedRow;
    int stepCounter;
    int cursor;
    byte battleFlag;
    int cursorIndex;
    int comboBonus;
    char[] kingTextChars2;
    byte panelKind;
    boolean flagA;
    int counterA;
    int counterB;
    int lastSpawnX;
    int speechBaseX;
    int iconCount;
    int selectedUnit;
    boolean hasSelection2;
    byte difficultyLevel;
    SpriteAnimator[] animations;
    boolean promotionActive;
    byte chosenSlot;
    boolean inDialog;
    boolean seccProcessed;
    boolean bonusActive;
    int chosenSlotValue;
    int selectedSlot;
    int dropCount;
    byte drawMode;
    int extraCount;
    int cameraOffset;
    int hCount;
    byte nextPhase;
    byte actionStep;
    int endType;
    byte bonusState;
    int bonusTimer;
    int upgradePoints;
    int rankIndex;
    int rankTimer;
    int selectedIdx;
    int unitCount;
    boolean unpacked;
    int hIndex;
    int selectedLane;
    int spawnBufferSize;
    int bufferHead;
    int bufferTail;
    int swipeTicks;
    byte introStage;
    BossUnit[] units;
    Unit[] enemies;
    Fighter board;
    StatusPanel[] units2;
    FlyingSprite activeMarker;
    FlyingSprite[] markers;
    FlyingSprite[] bullets;
    LaneSprite[] lanes;
    SpinSprite[] gauges;
    Building[] boardCells;
    Bitmap[] iconImages;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] unitImages = null;
    int[] resourceCounts = new int[6];
    /**
     * Nine slots start at -1; this file only writes index 5, from the reward choice in mode 4.
     */
    byte[] seedState = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int shakeX = 0;
    int shakeY = 0;
    /**
     * Only entries 1 to 4 are read here; their kinds are copied into MMain.cachedStats slots 0 to
     * 3, and the matching levels into slots 4 to 7.
     */
    final byte[] littleIconKind = new byte[5];
    int[] spawnQueue = null;
    /**
     * One flag per 3x3 grid cell; a new pick clears all flags first, so at most one is set after a
     * pick.
     */
    boolean[] pickedFlags = new boolean[9];
    boolean[] visited;
    boolean touchHandling;
    /**
     * Raw event pixels, not the scaled layout coordinates; downY is also moved along during a rank
     * drag so each move is measured from the last accepted point.
     */
    float downX;
    float downY;
    float upX;

    // Slides the board and every sprite on it one step in the current slide direction.
    public void slideBoard() {
    	// Step size per call depends on mode: mode 2 uses screenWidth/20 (800 gives 40) and counts
    	// swipeTicks, mode 0 uses scrollSpeed/20, and any other mode gives 0, so nothing moves but
    	// the stop checks still run.
    	int distance;
		if(mode == 2) {
    		distance = MMain.screenWidth/20;
    		swipeTicks++;
    	} else if(mode == 0) {
    		distance = scrollSpeed/20;
    	} else {
    		distance = 0;
    	}

		// Stage 1 slides content left and grows endY until it passes maxScroll; stage 0 slides it
		// back and shrinks endY until it falls below screenWidth; a negative step ends either
		// slide by setting -1.
		if(introStage == 1) {
			if(distance<0) {
				introStage = -1;
				return;
			}
    		// Past the end, only mode 0 can turn the slide around, and only after syncReceived.
    		// When mode2 is 2 the turn is checked on every tenth timerCount tick: the first such
    		// tick clears syncReceived and sets seccProcessed, and a later tenth tick that finds
    		// syncReceived set flips to stage 0.
    		if(endY > maxScroll) {
    			if(mode == 0) {
    				if(mode2 == 2 && timerCount%10 == 0) {
    					if(!seccProcessed) {
    						seccProcessed = true;
    						syncReceived = false;
    					} else if(syncReceived) {
    						introStage = 0;
    						seccProcessed = false;
    					}
    				} else if(syncReceived) {
    					introStage = 0;
    				}
    			}
    			return;
    		}
    		// Every position counter and every active sprite shifts by the same amount; leaving
    		// one out would make it drift against the rest of the board.
    		endY += distance;
    		oldStartX -= distance;
    		startX -= distance;
    		markerX -= distance;
    		cameraOffset += distance;

			for(int i=0; i<tCount; i++)
				if(boardCells[i].active)
					boardCells[i].shift(-distance);

			for(int i=0; i<dCount; i++)
				if(animations[i] != null && animations[i].active)
					animations[i].shift(-distance);

			// The fixed bound of 10 needs lanes, markers, bullets and gauges to each hold at least
			// ten non-null entries.
			for(int i=0; i<10; i++) {
				if(lanes[i].active)
					lanes[i].move(-distance, 0);
				if(markers[i].active)
					markers[i].move(-distance, 0);
				if(bullets[i].active)
					bullets[i].move(-distance, 0);
				if(gauges[i].active) {
					gauges[i].move(-distance, 0);
				}
			}
    	} else if(introStage == 0) {
			if(distance<0) {
				introStage = -1;
				return;
			}
    		// While stopped at the left end in mode 0, keyProc runs once per call instead of
    		// sliding.
    		if(MMain.screenWidth > endY) {
    			if(mode == 0)
    				keyProc();
    			return;
    		}
    		// Mirror of the stage 1 step with every sign reversed.
    		endY -= distance;
    		oldStartX += distance;
    		startX += distance;
    		cameraOffset -= distance;
    		markerX += distance;

			for(int i=0; i<tCount; i++)
				if(boardCells[i].active)
					boardCells[i].shift(distance);

			for(int i=0; i<dCount; i++)
				if(animations[i] != null && animations[i].active)
					animations[i].shift(distance);

			for(int i=0; i<10; i++) {
				if(lanes[i].active)
					lanes[i].move(distance, 0);
				if(markers[i].active)
					markers[i].move(distance, 0);
				if(bullets[i].active)
					bullets[i].move(distance, 0);
				if(gauges[i].active) {
					gauges[i].move(distance, 0);
				}
			}
    	}
    }

    public void advanceMonster() {
    	byte[] spA;
    	// bufferHead counts placed units and bufferTail cycles 0..spawnBufferSize-1. A failed
    	// placement advances only the tail, so the queue keeps trying other entries until the
    	// count is met. With a size of 3, a tail of 2 wraps to 0.
    	if(spawnBufferSize > bufferHead) {
			// Wave 0 with skipSpawns drains the whole queue at once without placing anything.
			boolean noMonster = wave==0 && skipSpawns;
			if(noMonster) {
        		bufferHead = spawnBufferSize;
        		return;
        	} else if( tryPlaceUnit(spawnQueue[bufferTail], 1) ) {
	        	bufferHead++;
	        	bufferTail = bufferTail==spawnBufferSize-1?0:bufferTail+1;
	        } else {
	        	bufferTail = bufferTail==spawnBufferSize-1?0:bufferTail+1;
	        }
    	} else {
    		// Waves cycle 1..monStepMax; with monStepMax 3, wave 3 goes back to 1.
    		if(wave>=monStepMax) {
    			wave = 1;
    		} else {
    			wave++;
    		}
    		// Each wave uses a five-byte record: two single bytes, then three bytes copied into
    		// spA. Wave 2 gives st=5, reads bytes 5 and 6, and copies bytes 7 to 9. mapData must
    		// hold at least wave*5 bytes, or arraycopy throws.
    		int st = (wave-1)*5;
    		System.gc();
			spA = new byte[3];
			MMain.logMessage("st : "+st+" / monCrtData.length : "+mapData.length);
			System.arraycopy(mapData, st+2, spA, 0, 3);
			prepareWave(wave, mapData[st], mapData[st+1], spA);
    	}
    }

    public void updateTimerValue() {
		// The first argument grows by 20 per difficulty level, so level 2 passes 110.
		comboBonus = MMain.scaleValue(difficultyLevel*20+70, lastSpawnX, startX);
	}

	/**
	 * Exchange sort over the first entryCount entries, ascending by getDepth. A swap happens only
	 * when the entry at i is active. getDepth is called on both entries, so every slot below
	 * entryCount must be non-null.
	 */
	public void sortSpritesByDepth() {
		for(int i=0; i<entryCount-1; ++i)
			for(int j=i+1; j<entryCount; ++j) {
				if(animations[i].active && animations[i].getDepth() > animations[j].getDepth()) {
					SpriteAnimator temp = animations[i];
					animations[i] = animations[j];
					animations[j] = temp;
				}
			}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!inputBlocked) {
			touchHandling = true;
	        // Maps raw pixels into layout space by screenHeight/scrollLimit; with 480 and 960, a
	        // raw x of 300 becomes 150.
	        float touchX = event.getX() * MMain.screenHeight / MMain.scrollLimit;
	        float touchY = event.getY() * MMain.screenHeight / MMain.scrollLimit;

	        if (event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	            downX = event.getX();
	            downY = event.getY();

				// With the dialog open, the settings toggles are tested first, and each returns as
				// soon as it is hit.
				if(inDialog) {
					// Turning sound on plays sound 20 as feedback; both toggles persist through
					// saveSettings.
					if(MMain.isPointInFrame(UiLayout.spriteRects[21], touchX, touchY)) {
						if(MMain.soundOn) {
							MMain.soundOn = false;
						} else {
							MMain.soundOn = true;
							soundPlayer.playSound(20, false);
						}
						saveSettings();
						return true;
					}
					if(MMain.isPointInFrame(UiLayout.spriteRects[22], touchX, touchY)) {
						// Music on restarts narration 1 when bossWave and bonusActive are both
						// set, otherwise narration 0; music off stops the player.
						if(MMain.musicOn) {
							MMain.musicOn = false;
							soundPlayer.stop();
						} else {
							MMain.musicOn = true;
							if(bossWave && bonusActive) {
								playNarration(1);
							} else {
								playNarration(0);
							}
						}
						saveSettings();
						return true;
					}
					// These two buttons do not return, so the same touch still goes on to the
					// popup and phase checks below.
					if(MMain.isPointInFrame(UiLayout.spriteRects[44], touchX, touchY)) {
						if(nextPhase == 0) {
							inDialog = false;
							if(bossWave && bonusActive) {
								playNarration(1);
							} else {
								playNarration(0);
							}
						} else
							handleKey(4);
					} else if(MMain.isPointInFrame(UiLayout.spriteRects[43], touchX, touchY)) {
						exitRequest = 1;
						inDialog = false;
					}
					// a popup on top of the dialog takes the touch first
					if(soundPending) {
						// Throughout the popups, rect 52 confirms and rect 53 cancels. Every
						// branch returns true, so an open popup swallows touches anywhere else on
						// screen.
						if(soundId == 20) {
							if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
								soundPlayer.stop();
								inDialog = false;
								soundPending = false;
				        		MMain.switchScene(game.currentScene, 2);
				        		if(!MMain.vibrateOn && MMain.touchState>20) {
				    				game.showNotice();
				        		}
								return true;
							}
							if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY))
								soundPending = false;
				    		return true;
						}
						if(soundId == 25) {
							if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
								soundPending = false;
				        		game.showMessage(strPopup[25], (byte)0);
								return true;
							}
							if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY))
								soundPending = false;
				    		return true;
						}
						// Confirm copies kinds and levels into cachedStats, skipping zero kinds,
						// then opens screen 7; cancel clears userName and shows message 25.
						if(soundId == 28) {
							if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
								soundPending = false;
								for(int i=0; i<4; i++) {
									byte kind = littleIconKind[i+1];
									if(kind>0) {
										MMain.cachedStats[i] = kind;
										MMain.cachedStats[i+4] = GameDataTables.unitLevels[kind];
									}
								}
								game.openScreen((byte)7, new String[] {null, null, null});
								return true;
							}
							if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY)) {
								soundPending = false;
								MMain.userName = null;
				        		game.showMessage(strPopup[25], (byte)0);
							}
							return true;
						}
						// Confirm restarts play in mode 4 with timerCount set to selectedIdx*10;
						// releaseArrays, processKeyQueue and initLevel run in that order.
						if(soundId == 36) {
							if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
								inDialog = false;
	    						soundPending = false;
	    						setGameMode((byte)4);
	    						timerCount = selectedIdx*10;
								soundPlayer.stop();
				                releaseArrays();
				                processKeyQueue();
				                initLevel();
				                return true;
							}
							if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY))
								soundPending = false;
							return true;
						}
						// For any other popup id, only rect 54 dismisses it.
						if(MMain.isPointInFrame(UiLayout.spriteRects[54], touchX, touchY))
							soundPending = false;
						return true;
					}

					// Four entries stacked 115 apart are matched by shifting touchY against rect
					// 41; a touch at rect41.y+230 hits i=2. The first touch selects an entry, and
					// a second touch on the same entry acts on it: 3 shows popup 20, 2 opens
					// screen 7 or a popup, anything else sets actionStep 1.
					if(nextPhase == 0) {
						for(int i=0; i<4; i++) {
							if(MMain.isPointInFrame(UiLayout.spriteRects[41], touchX, touchY-i*115)) {
								// a second touch on the selected entry confirms it
								if(endType == i) {
									if(endType == 3) {
										showPopup(20, (byte)1);
									} else if(endType == 2) {
										// When currentLevelName is set, the slots are copied the
										// same way as in popup 28; otherwise touchState below 40
										// shows popup 30 and any higher value shows 25.
										if(MMain.currentLevelName != null) {
											for(int j=0; j<4; j++) {
												byte kind = littleIconKind[j+1];
					    						if(kind>0) {
					    							MMain.cachedStats[j] = kind;
					    							MMain.cachedStats[j+4] = GameDataTables.unitLevels[kind];
					    						}
					    					}
											game.openScreen((byte)7, new String[] {null, null, null});
					    				} else if(MMain.touchState<40) {
					    					showPopup(30, (byte)0);
					    				} else {
					    					showPopup(25, (byte)1);
					    				}
									} else {
										actionStep = 1;
									}
								}
								endType = i;
							}
						}
						return true;
					}
					if(nextPhase == 5) {
						if(bonusState == 0) {
							// A pending popup here resets visited so that only index 0 stays true.
							if(soundPending) {
								for(int i=0; i<visited.length; i++)
									visited[i] = false;
								visited[0] = true;
								soundPending = false;
								return true;
							}
							// Buying needs upgradePoints at least choice*50+150 and
							// resourceCounts[4] at least choice*300+400, so choice 1 needs 200 and
							// 700. Popup 6 reports too few points, 11 too little resource, and 18
							// a choice of 4 or more.
							if(MMain.isPointInFrame(UiLayout.spriteRects[46], touchX, touchY)) {
								if(choice<4) {
									if(upgradePoints>=choice*50+150) {
										if(resourceCounts[4]>=choice*300+400) {
											bonusState = 1;
											bonusTimer = 0;
											return true;
										}
										showPopup(11, (byte)0);
										return true;
									}
									showPopup(6, (byte)0);
									return true;
								}
								showPopup(18, (byte)0);
								return true;
							}
						}
						return true;
					}
					if(nextPhase == 2) {
						// In this sub-view, rect 33 goes back and resets the selection. Six icons
						// come from iconPositions[1]: the centred box selects an icon, and the box
						// 80 higher can open popup 36, gated on selectedIdx against dirLeft-1.
						if(pendingPhase == 1) {
							if(MMain.isPointInFrame(UiLayout.spriteRects[33], touchX, touchY)) {
			    				pendingPhase = 0;
			    				unpacked = false;
			    				selectedIdx = 0;
								return true;
			    			}
							for(int i=0; i<6; i++) {
								int px = GameDataTables.iconPositions[1][i*2];
								int py = GameDataTables.iconPositions[1][i*2+1];
								int[] guide = {px-40, py-40, 80, 80};
								if(MMain.isPointInFrame(new int[] {px-40, py-120, 80, 80}, touchX, touchY)) {
									if(selectedIdx<=MMain.dirLeft-1)
										showPopup(36, (byte)1);
								} else if(MMain.isPointInFrame(guide, touchX, touchY)) {
									selectedIdx = i;
								}
							}
							return true;
						}
						// Entering the sub-view needs touchState above 99; otherwise
						// setSmogString(0) runs instead.
						if(MMain.isPointInFrame(UiLayout.spriteRects[34], touchX, touchY)) {
							if(MMain.touchState>99) {
								pendingPhase = 1;
			        			unpacked = false;
			    				selectedIdx = 0;
			    				return true;
							}
							setSmogString(0);
							return true;
						}
						if(unpacked) {
							// The grid has 10 or 15 cells, five per row, each 170 wide and 120
							// tall, so i=7 is column 2, row 1. Region 0 uses i itself as countA;
							// other regions add i+1 to their stageOffsets entry. The loop does not
							// break after a hit.
							int count = selectedIdx==0 ? 10 : 15;
							for(int i=0; i<count; i++) {
								if(MMain.isPointInFrame(UiLayout.spriteRects[35], touchX-i%5*170, touchY-i/5*120)) {
									inDialog = false;
									setGameMode((byte)3);
									if(selectedIdx==0) {
				    					countA = (byte)i;
									} else {
										countA = (byte)(GameDataTables.stageOffsets[(selectedIdx-1)*2]+i+1);
									}
									releaseArrays();
					                processKeyQueue();
					                initLevel();
								}
							}
							return true;
						}
						// Up to seven region icons. A touch on the box above an icon only unpacks
						// that region when it is already selected and its regionStages entry is
						// above zero.
						int et = this.unitCount;
						if(et > 7)
							et = 7;
						for(int i=0; i<et; i++) {
							int px = GameDataTables.iconPositions[0][i*2];
							int py = GameDataTables.iconPositions[0][i*2+1];
							int[] guide = {px-75, py-40, 150, 150};
							if(MMain.isPointInFrame(new int[] {px-75, py-160, 120, 120}, touchX, touchY)) {
								if(selectedIdx == i && GameDataTables.regionStages[selectedIdx]>0) {
									unpacked = true;
									return true;
								}
							} else if(MMain.isPointInFrame(guide, touchX, touchY)) {
		    					selectedIdx = i;
							}
						}
					}
					return true;
				}

				// Popups shown outside the dialog: id 16 closes only on rect 54, id 20 works as it
				// does inside the dialog, id 8 confirms with startLevel(0), and any other id is
				// dismissed by any touch.
				if(soundPending) {
					if(soundId == 16) {
						if(MMain.isPointInFrame(UiLayout.spriteRects[54], touchX, touchY)) {
							soundPending = false;
							MMain.switchScene(game.currentScene, 2);
						}
						return true;
					}
					if(soundId == 20) {
						if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
							soundPlayer.stop();
							inDialog = false;
							soundPending = false;
			        		MMain.switchScene(game.currentScene, 2);
			        		if(!MMain.vibrateOn && MMain.touchState>20) {
			    				game.showNotice();
			        		}
							return true;
						}
						if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY))
							soundPending = false;
						return true;
					}
					if(soundId == 8) {
						if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
							startLevel(0);
							soundPending = false;
							return true;
						}
						if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY))
							soundPending = false;
						return true;
					}
					soundPending = false;
					return true;
				}

	    		if(mode == 6) {
	    			handleKey(82);
	    		} else if(mode == 3) {
	    			handleKey(82);
	    		} else if(mode == 4) {
	    			// Rect 25 stages reward 16 with tip 4, and rect 26 stages reward 17 with tip
	    			// 8. Confirming writes the staged value into both seedState[5] and
	    			// benchSlots[5] and moves to panel 1.
	    			if(panelKind == 4) {
	    				if(rewardPending) {
	    					if(MMain.isPointInFrame(UiLayout.spriteRects[52], touchX, touchY)) {
		    					seedState[5] = GameDataTables.benchSlots[5] = (byte)rewardTimer;
								panelKind = 1;
	    					} else if(MMain.isPointInFrame(UiLayout.spriteRects[53], touchX, touchY)) {
	    						rewardPending = false;
	    					}
	    				} else if(MMain.isPointInFrame(UiLayout.spriteRects[25], touchX, touchY)) {
	    					rewardTimer = 16;
	    					kingTextChars2 = strUnitTip[4].toCharArray();
	    					rewardPending = true;
	    				} else if(MMain.isPointInFrame(UiLayout.spriteRects[26], touchX, touchY)) {
	    					rewardTimer = 17;
	    					kingTextChars2 = strUnitTip[8].toCharArray();
	    					rewardPending = true;
	    				}
	    			} else if(panelKind == 2) {
	    				handleKey(82);
	    			} else {
	    				handleKey(82);
	    			}
	    		} else if(mode == 0) {
	    			handleKey(82);
	    		} else if(mode == 12) {
	    			handleKey(82);
	    		} else if(mode == 11) {
	    			handleKey(82);
	    		} else if (mode == 1) {
	            	// While a promotion runs, mode 1 ignores touches; rect 4 is skipped whenever a
	            	// popup is pending.
	            	if(promotionActive)
	            		return true;
	            	if(!soundPending && MMain.isPointInFrame(UiLayout.spriteRects[4], touchX, touchY))
	            		handleKey(4);
	                if (drawMode == 0) {
	                	// Rect 17 starts the finishing transition only when extraCount is above 1;
	                	// rect 18 sets startMode without any transition.
	                	if(MMain.isPointInFrame(UiLayout.spriteRects[17], touchX, touchY)) {
	                		if(extraCount>1) {
			            		startMode = 2;
			            		finishing = true;
			        			startTransition(true);
		                	}
		                } else if(MMain.isPointInFrame(UiLayout.spriteRects[18], touchX, touchY)) {
		                	startMode = 2;
		            	} else if(!MMain.isPointInFrame(UiLayout.spriteRects[23], touchX, touchY)) {
			                // Bench slots sit 130 apart. The 3x3 grid uses cells 130 by 160, so
			                // i=5 is column 2, row 1. The first touch on a cell picks it and loads
			                // its monster; a second touch on the same cell calls moveQueuedUnit.
			                for(int i=0; i<4; i++) {
			                	if(MMain.isPointInFrame(UiLayout.spriteRects[19], touchX-i*130, touchY))
			                		returnUnitToBench(i);
			                }
		                	for(int i=0; i<9; i++) {
		                		if(MMain.isPointInFrame(UiLayout.spriteRects[8], touchX-i%3*130, touchY-i/3*160)) {
		                			if(!pickedFlags[i]) {
		                				for(int j=0; j<pickedFlags.length; j++) {
		                					pickedFlags[j] = false;
		                				}
		                				pickedFlags[i] = true;
		                				selectedCol = 0;
		                				selectedRow = 0;
				                		selectedSlot = i;
				                		soundPlayer.playSound(31, false);
				                		loadMonster();
				                		continue;
		                			}
		                			moveQueuedUnit();
		                		}
		                	}
		                } else if(chosenSlot != -1 && (chosenSlotValue-1)*2+1 > 0) {
	                		if(GameDataTables.unitLevels[chosenSlotValue]>=GameDataTables.unlockRequirements[(chosenSlotValue-1)*2+1]) {
	                			dropCount = 0;
	                			promotionActive = true;
	                		} else {
	                			showPopup(5, (byte)0);
	                		}
		                }
	                } else if(drawMode == 2) {
	                	// Rect 7 first backs out of battleFlag 2; otherwise it starts a
	                	// transition. battleFlag is read again below, so clearing it lets the lane
	                	// checks run on the same touch.
	                	if(MMain.isPointInFrame(UiLayout.spriteRects[17], touchX, touchY)) {
	                		if(extraCount>1) {
			            		startMode = 2;
			            		finishing = true;
			        			startTransition(true);
		                	}
	                	} else if(MMain.isPointInFrame(UiLayout.spriteRects[7], touchX, touchY)) {
	                		if(battleFlag == 2) {
	                			battleFlag = 0;
	                		} else {
	                			startMode = 2;
	                			startTransition(true);
	                		}
	                	}
	                	if(battleFlag == 0) {
	                		// Four lanes sit 210 apart; touching the lane that is already selected
	                		// buys its upgrade.
	                		for(int i=0; i<4; i++) {
	                			if(MMain.isPointInFrame(UiLayout.spriteRects[5], touchX-i*210, touchY)) {
	                				if(i == selectedLane) {
	                					buyUpgrade((byte)i);
	                				}
	                				selectedLane = i;
	                			}
	                		}
	                		if(MMain.isPointInFrame(UiLayout.spriteRects[6], touchX, touchY)) {
	                			battleFlag = 2;
	                		} else if(MMain.isPointInFrame(UiLayout.spriteRects[40], touchX, touchY)) {
	                			game.openPanel(1);
	                		}
	                	} else if(battleFlag == 2) {
	                		// In battleFlag 2, a lane touch only moves the option panel cursor.
	                		for(int i=0; i<4; i++) {
	                			if(MMain.isPointInFrame(UiLayout.spriteRects[5], touchX-i*210, touchY)) {
	                				cursorIndex = i;
	                				game.optionPanel.select(cursorIndex);
	                				break;
	                			}
	                		}
	                	}
	                }
	            } else if(!inDialog) {
	    			if(!hasSelection2) {
	    				if(!MMain.isPointInFrame(UiLayout.spriteRects[45], touchX, touchY)) {
	    					for(int i=0; i<iconCount; i++) {
	    		    			// touchX is added to i*150 here rather than subtracted, so each
	    		    			// later icon is tested 150 further to the left. Only an idle unit
	    		    			// (state 0) can be selected, and selecting it sets state 1.
	    		    			if(MMain.isPointInFrame(UiLayout.spriteRects[10], i*150+touchX, touchY)
	    		    					&& units2[i] != null && units2[i].state == 0) {
	    		    				units2[i].state = 1;
	    		    				selectedUnit = i;
	    		    				hasSelection2 = true;
	    		    				break;
	    		    			}
	    		    		}
	    				} else {
	    					startLevel(0);
	    				}
	    				// Five create buttons sit 130 apart.
	    				for(int i=0; i<5; i++) {
	    					if(MMain.isPointInFrame(UiLayout.spriteRects[24], touchX-i*130, touchY)) {
	    						setUnitCreate(i);
	    					}
	    				}
	    				// Each touch adds 5 to a running counterA. The effect fires only when the
	    				// value lands exactly on 101, for example from 1 after twenty touches. Any
	    				// touch here also stops a board slide.
	    				if(counterA>0) {
	    					counterA += 5;
	        				if(counterA==101) {
	        					flagA = true;
	        					counterB = 0;
	        					shakeX = 0;
	        					shakeY = 0;
	        					speechBaseX = oldStartX;
	        				}
	    					introStage = -1;
	    				} else if(introStage != -1) {
	    					introStage = -1;
	    				}
	    				// Slot 16 lets rects 29 to 32 fire the skill of enemies[hIndex] while its
	    				// state is 1 and tryUnlock accepts the index; slot 17 uses rect 2 instead
	    				// and sets highlight.
	    				if(modeSlot != -1) {
	    					if(modeSlot == 16) {
	    		    			for(int i=0; i<4; i++) {
	    		    				if(MMain.isPointInFrame(UiLayout.spriteRects[i+29], touchX, touchY)
	    		    						&& enemies[hIndex].state == 1 && tryUnlock(i)) {
	    		    					enemies[hIndex].activateSkill();
	    		    				}
	    		    			}
	    					} else if(modeSlot == 17 && MMain.isPointInFrame(UiLayout.spriteRects[2], touchX, touchY)) {
	    		    			if(!highlight) {
	    		    				highlight = true;
		    		    		}
	    		    			enemies[hIndex].activateSkill();
	    					}
	    				} else {
	    			    	for(int i=0; i<4; i++) {
	    		    			// Touching the active slot again clears cursor; a slot is selected
	    		    			// only while its resource count is above zero.
	    		    			if(MMain.isPointInFrame(UiLayout.spriteRects[i+29], touchX, touchY)) {
	    		    				// touching the selected slot again clears the selection
	    		    				if(cursor == i) {
	    		    					cursor = -1;
	    		    				} else if(resourceCounts[i]>0) {
	    		    					cursor = i;
	    		    				}
	    		    			}
	    			    	}
		    			}
	    			} else if(MMain.isPointInFrame(UiLayout.spriteRects[39], touchX, touchY)) {
		    		    units2[selectedUnit].state = 2;
		    		    hasSelection2 = false;
		    		}
		    	}
	        }
	        else if (event.getAction() == MotionEvent.ACTION_UP)
	        {
	        	upX = event.getX();
	        	// a horizontal swipe starts sliding the board
	            if(mode == 2 && Math.abs(downX-upX)>20.0F && MMain.isPointInFrame(UiLayout.spriteRects[3], touchX, touchY)) {
	        		if (downX<upX) {
	        			introStage = 0;
	        			swipeTicks = 0;
	        		} else if (downX>upX) {
	        			introStage = 1;
	        			swipeTicks = 0;
	            	}
	            }
	        } else if(event.getAction() == MotionEvent.ACTION_MOVE && inDialog && nextPhase == 1
	        		&& MMain.isPointInFrame(UiLayout.spriteRects[16], touchX, touchY)) {
	        	// Dragging more than 10 pixels up lowers rankIndex while it stays above
	        	// -rankTimer, and dragging down raises it while it is below 0. A 30-pixel upward
	        	// drag with step 0 lowers it by 30.
	        	int step = MMain.pixelsPerUnit/MMain.screenWidth*10;
    			if(downY != (int)event.getY()) {
    				int dragY = (int)(downY-event.getY());
					if(10<dragY) {
						if(rankIndex>-rankTimer) {
							rankIndex -= step+dragY;
							downY = (int)event.getY();
						}
					} else if(-10>dragY && rankIndex<0) {
						rankIndex -= dragY-step;
						downY = (int)event.getY();
					}
				}
	        }
	        touchHandling = false;
		}
        return true;
	}

    /**
     * Walks from the last enemy down to index 1 and swaps each alive enemy with stats[10] equal to
     * 2 one place earlier. Because the walk descends, such a unit can move several places in a
     * single call. hIndex follows the entry that gets pushed back one place, and enemies[i-1] must
     * be non-null whenever a swap happens.
     */
    public void reorderHeroes() {
    	Unit unit;
        SpriteAnimator spriteRef;
        for(int i=hCount-1; i>0; i--) {
        	if(enemies[i] != null && enemies[i].alive) {
        		if(enemies[i].stats[10]==2) {
        			unit = enemies[i];
        			spriteRef = unit.sprite;
        			enemies[i] = enemies[i-1];
        			enemies[i].sprite = enemies[i-1].sprite;
        			enemies[i-1] = unit;
        			enemies[i-1].sprite = spriteRef;
        			if(i-1==hIndex)
        				hIndex = i;
        		}
        	}
        }
    }

}
