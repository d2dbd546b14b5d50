/*
 * Advances one scene by a single tick. update() first splits on inDialog. While a dialog is open
 * it waits for the reply to a pending request (saveDone, strCurrent, saveFlag), slides the panel
 * in or out (actionStep, posX, panelHeight2), or counts down a pending upgrade. Otherwise, unless
 * paused, it dispatches on mode: intro, preparation screen, level-up tally, or battle. Battle
 * updates every unit, partner, board cell and effect array, then calls updateWorld, updateUi and
 * updateCounters. The timers animX, animY and blinkTicks then drive level teardown and
 * reinitialisation. Much of the state lives in fields and in static tables of DataTables and
 * MMain.
 */
package com.melnetix.nakedking2free;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

public class GameScene extends GameView {
    /**
     * Row index into stageSettings, so it must stay within 0..5 when an upgrade completes. It also
     * picks the spawn experience gain and which end-of-level path runs.
     */
    static byte kingMode;
    /**
     * One triple per kingMode. Only column 1 is read here, as the base of enemyBaseY: kingMode 1
     * with choice 2 gives 19 + 2*4 = 27.
     */
    static final int[][] stageSettings = {
            {20, 14, 1}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}, {20, 14, 1}
    };
    /**
     * Four battle timers indexed 0..3. A positive entry counts up each battle tick until it
     * reaches spriteFrames[57 + j][9] * 6, then returns to 0.
     */
    static final int[] slotLevel;
    /**
     * Indexed by enemy action id (21..41). It pulls the spawn x back from anchorX by three times
     * the stored value.
     */
    static final int[] attackPower;
    // 利用イメージ
    Bitmap[] dialogBitmaps;
    Bitmap[] pieceSprites;
    Bitmap[] faceImages;
    Bitmap overlayBitmap;
    Bitmap bannerImage;
    Bitmap[] bigSprites;
    Bitmap[] bitmapsB;
    Bitmap bannerBitmap;
    Bitmap frameBitmap2;
    Bitmap[] bitmapsB2;
    // 利用文字列
    char[] dialogText;
    int dialogLength;
    MMain game2;
    /**
     * Frames spent in mode 0; introStage becomes 1 exactly when this reaches 10.
     */
    int introTicks;
    boolean finishing;
    int phaseX;
    /**
     * Vertical slide offset of the preparation screen. startMode 2 drives it negative and
     * startMode 3 eases it back toward 0.
     */
    int scrollY;
    /**
     * 2 means sliding out, 3 means sliding in, -1 means idle.
     */
    byte startMode;
    int frame;
    /**
     * Upgrade level. It scales each upgrade cost (400 + choice*300 of resourceCounts[4] and 150 +
     * choice*50 of extraBudget), picks the building image, and is published as MMain.dirUp.
     */
    byte choice;
    int idleTicks;
    int roundCount;
    /**
     * Index into DataTables.motionVectors, with -1 for none. The flash lasts half that row's
     * length in ticks.
     */
    byte flashIndex;
    int flashTicks;
    byte mode;
    /**
     * -1 disables automatic actions; any other value runs doAutoAction on every tenth tickCounter
     * value during battle.
     */
    byte autoAction;
    int animatedTicks;
    int bonusTicks;
    /**
     * End-of-level timer. Once positive it counts up each tick, and the level is torn down exactly
     * when it reaches 11.
     */
    int animX;
    /**
     * Result timer. Once positive it plays sounds at ticks 2 and 11 and commits experience and
     * resources at tick 12.
     */
    int animY;
    /**
     * Base x for enemy spawns.
     */
    int anchorX;
    /**
     * Number of leading boardCells entries updated each battle tick.
     */
    int tCount;
    /**
     * Board cell index whose firing flag shows whether any player spawn timer is running.
     * partnerIndex plays the same role for the enemy side.
     */
    int playerIndex;
    int partnerIndex;
    /**
     * In kingMode 0 this plays sound 56 at tick 10 of mode 3. It also makes running units with a
     * spawnWait tick activeEffect.
     */
    boolean hasBonus;
    /**
     * Chooses mode 11 instead of a new round when the preparation screen finishes sliding out with
     * finishing set.
     */
    boolean bonusEnabled;
    /**
     * Enemy spawning in mode 2 runs only while this is non-null.
     */
    byte[] mapData;
    int bonusCounter;
    /**
     * Once started, counts to 16 and clears itself.
     */
    int blinkTicks;
    /**
     * Grid column of a 3-wide grid; selectedSlot = gridRow*3 + gridCol, so row 2, column 1 gives
     * slot 7 of the nine bench slots.
     */
    int gridCol;
    int gridRow;
    /**
     * Grid position saved while drawMode is 2 and restored when it returns to 0.
     */
    int savedCol;
    int savedRow;
    /**
     * Slide offset for the cursor animation, moved 10 per tick within -50..50.
     */
    int shakeOffset;
    /**
     * Cursor position, wrapped within 0..4 by the slide animation.
     */
    int cursor;
    /**
     * 1 slides toward negative, 0 toward positive, -1 stopped.
     */
    byte shakeDir;
    byte battleFlag;
    /**
     * currentScore must exceed this before narration 0 may play.
     */
    int spawnDelay;
    int currentScore;
    /**
     * Subtracted from every enemy spawn threshold, so larger values make enemies spawn sooner.
     */
    int comboBonus;
    /**
     * In mode 4 only the value 2 runs the experience tally.
     */
    byte panelKind;
    /**
     * With counterA, counterB and counterC this runs a timed event. While counterA is positive,
     * counterC ends it after 150 ticks; flagA chooses missile drops over screen shake.
     */
    boolean flagA;
    int counterA;
    int counterB;
    int counterC;
    /**
     * Base x of missiles dropped by the flagA event.
     */
    int speechBaseX;
    /**
     * Skips the whole non-dialog update, including the repaint request.
     */
    boolean paused;
    Panel[] panels;
    /**
     * Starts a 100-tick delay in drawMode 0, after which hintIndex replaces chosenSlotValue in the
     * selected slot.
     */
    boolean bonusActive;
    /**
     * Counts the 15-tick flash in drawMode 2. It also advances on every tick in which the shown
     * resource count still lags its target.
     */
    int upgradeTimer;
    byte cursorFrame;
    /**
     * Unit id written into the selected slot when a bonusActive swap completes.
     */
    byte hintIndex;
    byte dialogState;
    /**
     * Routes each tick to the dialog branch instead of the game update.
     */
    boolean inDialog;
    /**
     * When the dialog panel finishes closing, resumes play at afterPhase instead of running the
     * endType action.
     */
    boolean dimmed;
    /**
     * Guards the one-time narration 0 in battle.
     */
    boolean narrationPlayed;
    /**
     * Unit id replaced by hintIndex; its frame score is copied to the new id.
     */
    int chosenSlotValue;
    int selectedSlot;
    /**
     * Ticks of the bonusActive delay, reset to 0 when it reaches 100.
     */
    int dropCount;
    /**
     * 0 is the normal grid; 2 is the alternate view. It toggles each time the preparation screen
     * slides out without finishing.
     */
    byte drawMode;
    boolean flashActive;
    /**
     * Number of leading partners entries updated per tick; gCount does the same for units.
     */
    int hCount;
    int gCount;
    /**
     * Recomputed on each upgrade as stageSettings[kingMode][1] + choice * 4.
     */
    int enemyBaseY;
    /**
     * Added to each running player spawn timer per tick, so it acts as the player spawn rate.
     */
    int kingDefense;
    /**
     * Added to each running enemy spawn timer per tick.
     */
    int enemySpeed;
    /**
     * The upgrade countdown in the dialog branch runs only when this is 5 and bonusState is 1.
     */
    byte nextPhase;
    /**
     * Mode restored when a dimmed dialog panel finishes closing.
     */
    byte afterPhase;
    /**
     * 0 raises the dialog panel, 1 lowers it, -1 leaves it still.
     */
    byte actionStep;
    /**
     * Full panel height. Raising adds posX/5 per tick: with posX 100 it reaches 100 after five
     * ticks. Lowering subtracts posX/2: from 100 it goes 50, 0, then -50, which clamps to -25 on
     * the third tick.
     */
    int posX;
    int panelHeight2;
    /**
     * Action run when a non-dimmed panel closes: 0 setEndState, 1 initTurn, 2 loadRanking.
     */
    int endType;
    /**
     * 1 while an upgrade waits out its 100-tick bonusWait.
     */
    byte bonusState;
    int bonusWait;
    /**
     * Remaining budget, reduced by each upgrade and copied to MMain.lastTickTime. The preparation
     * screen compares it against the next cost before offering a hint.
     */
    int extraBudget;
    /**
     * Three missile slots indexed 0..2. Each must be non-null, since its active flag is read
     * without a check.
     */
    Missile[] slots;
    /**
     * -1 stops the board slide; any other value calls slideBoard every unpaused tick.
     */
    byte introStage;
    /**
     * Enemy units. Only the first gCount entries are visited, and null entries are skipped.
     */
    EnemyUnit[] units;
    /**
     * Partner units. Only the first hCount entries are visited; each non-null partner needs three
     * non-null sprites.
     */
    PartnerUnit[] partners;
    EnemyUnit currentEnemy;
    PartnerUnit currentPartner;
    Fighter board;
    Tile[] tiles;
    /**
     * During battle, updated once for each running unit with a positive spawnWait while hasBonus
     * is set.
     */
    Effect activeEffect;
    /**
     * markers, bullets, lanes and gauges each need at least ten non-null entries, because battle
     * updates indices 0..9 without null checks.
     */
    Effect[] markers;
    Effect[] bullets;
    Lane[] lanes;
    Gauge[] gauges;
    Item[] items;
    /**
     * Only the first six entries are updated, and only while visible.
     */
    SpriteAnimator[] animations;
    /**
     * Board cells; the first tCount are updated. Cell 0 shows the building image swapped on
     * upgrade, and playerIndex and partnerIndex must index into this array.
     */
    Building[] boardCells;
    Bitmap[] iconSprites;
    Bitmap[] cursorSprites;
    Paint paint2 = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] hudBitmaps = null;
    /**
     * Six resource counters. Index 4 is the shown value stepped toward DataTables.scoreBuffer[4].
     * All six are copied back to scoreBuffer when the animY result commits.
     */
    int[] resourceCounts = new int[6];
    /**
     * Nine bench slots in a 3x3 grid, with -1 for empty.
     */
    byte[] benchSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int shakeX = 0;
    int shakeY = 0;
    boolean debugLog = false;
    /**
     * Spawn timers, positive while running. Entries 0..4 are the player slots matched with
     * flagOffsets; entries 5..25 are enemy actions 21..41.
     */
    final int[] lifeCounts = new int[40];
    /**
     * Unit ids per player slot, with -1 for empty. Entries 1..4 pair with index i-1 of slotCounts,
     * levels and slotDamage.
     */
    final byte[] flagOffsets = new byte[5];
    /**
     * Experience pool of player slots 1..4. Spawns add to it while it is below 200, so it can end
     * up slightly above 200.
     */
    final int[] slotCounts = new int[4];
    /**
     * Progress toward the next level; the threshold is frameScores[id] * 10 + 50.
     */
    final int[] levels = new int[4];
    /**
     * Level-ups counted for each of slots 1..4.
     */
    final int[] slotDamage = new int[4];
    /**
     * Icon per player slot, passed to spawnUnit and then cleared to -1.
     */
    final byte[] iconIds = {-1, -1, -1, -1, -1, -1};
    /**
     * Cleared when drawMode returns to 0.
     */
    boolean[] pickedFlags = new boolean[9];
    /**
     * On closing a dimmed dialog every entry is cleared and entry 0 set, so the array must hold at
     * least one element.
     */
    boolean[] visited;

    @Override
    public void update() {
        int i, j;
        if (debugLog) MMain.logMessage("START RUN..............");
        // Counts even in the dialog branch; its parity drives the shake amplitude.
        ++frame;

        if (inDialog) {
            // A request is outstanding. While strCurrent is null the reply has not arrived, and
            // saveSlot counts the wait for saveFlag 2, 6 and 7. From 0 it passes 30 on the 31st
            // tick, which clears the request and shows message 19.
            if (saveDone) {
                if (strCurrent == null) {
                    if (saveFlag == 6 || saveFlag == 7 || saveFlag == 2) {
                        ++saveSlot;
                        if (saveSlot > 30) {
                            saveDone = false;
                            strCurrent = null;
                            saveSlot = 0;
                            showMessage(19, (byte) 0);
                        }
                    }
                } else { // 文字列あり
                    // Stays true unless a follow-up request is issued, so saveDone remains set and
                    // the next reply is handled here too.
                    boolean goback = true;
                    if (saveFlag == 6) {
                        if (strCurrent.equals("1")) {
                            showMessage(28, (byte) 1);
                        } else {
                            showMessage(27, (byte) 0);
                        }
                    } else if (saveFlag == 7) {
                        // With no stored name, the reply "1" accepts MMain.userName, saves it
                        // under "username2" and sends request 2. Any other reply discards the name
                        // and shows message 29.
                        if (MMain.currentLevelName == null) {
                            if (strCurrent.equals("1")) {
                                MMain.currentLevelName = MMain.userName;
                                game.savePreference("username2", MMain.userName);
                                game.request((byte) 2, new String[]{null, null, null});
                                goback = false;
                            } else {
                                MMain.userName = null;
                                showMessage(29, (byte) 0);
                            }
                        } else {
                            if (strCurrent.equals("1")) {
                                game.request((byte) 2, new String[]{null, null, null});
                                goback = false;
                            } else {
                                showMessage(29, (byte) 0);
                            }
                        }
                    } else if (saveFlag == 2) {
                        // Every reply except "0" counts as success and loads the ranking.
                        if (!strCurrent.equals("0")) {
                            loadRanking();
                        } else {
                            showMessage(29, (byte) 0);
                        }
                    }

                    if (goback) {
                        saveDone = false;
                    }
                    // Resets the wait so the next outstanding request gets a full timeout.
                    saveSlot = 0;
                }
            } else {
                if (actionStep == 0) { // 上移動
                    panelHeight2 += posX / 5;
                    if (panelHeight2 >= posX) { // 停止
                        panelHeight2 = posX;
                        actionStep = -1;
                    }
                } else if (actionStep == 1) { // 下移動
                    panelHeight2 -= posX / 2;
                    if (panelHeight2 <= -posX / 4) {
                        panelHeight2 = -posX / 4;
                        actionStep = -1;
                        // A dimmed panel resumes play: visited is reset, the mode returns to
                        // afterPhase and inDialog is cleared.
                        if (dimmed) {
                            for (i = 0; i < visited.length; i++) {
                                visited[i] = false;
                            }
                            visited[0] = true;
                            inDialog = false;
                            mode = afterPhase;
                            setTimer(3);
                            dimmed = false;
                        } else {
                            if (endType == 0) {
                                setEndState();
                            } else if (endType == 1) {
                                initTurn();
                            } else if (endType == 2) {
                                loadRanking();
                            }
                        }
                    }
                } else if (nextPhase == 5 && bonusState == 1) {
                    // Waits 100 ticks before paying for the upgrade. At choice 0 it takes 400 from
                    // resourceCounts[4] and 150 from extraBudget, then choice becomes 1.
                    bonusWait += 1;
                    if (bonusWait >= 100) {
                        bonusWait = 0;
                        bonusState = 0;
                        resourceCounts[4] -= 400 + choice * 300;
                        extraBudget -= 150 + choice * 50;
                        choice++;
                        soundPlayer.play(22, false);
                        MMain.dirUp = choice;
                        MMain.lastTickTime = extraBudget;
                        refreshBoard(true);
                        // Recomputed with the new choice, so each upgrade raises enemyBaseY by 4.
                        enemyBaseY = stageSettings[kingMode][1] + choice * 4;
                        boardCells[0].setImage(MMain.loadBitmap(GameResources.bldFiles[choice]));
                    }
                }
                // The dialog branch repaints every tick, even while waiting on a reply.
                setRepaint(this);
            }
        } else {
            // Returning here skips the board slide, timers, effect release and repaint.
            if (paused) {
                return;
            }

            if (introStage != -1) {
                slideBoard();
            }
            if (mode == 0) {
                // Pre-increment equality sets introStage only on the tenth intro tick.
                if (++introTicks == 10) {
                    introStage = 1;
                }
                for (i = 0; i < gCount; i++) {
                    if (units[i] != null && units[i].running) {
                        units[i].update();
                    }
                }
            } else if (mode == 11) {
                ++bonusCounter;
            } else if (mode == 1) {
                if (startMode == 3) {
                    // Halves the offset with truncation toward zero: -100 becomes -50, -25, -13,
                    // -7, -4. At -4 it is above -5, so the slide stops and sound 29 plays.
                    scrollY += -(scrollY / 2);
                    if (scrollY > -5) {
                        startMode = -1;
                        soundPlayer.play(29, false);
                    }
                } else if (startMode == 2) {
                    // Moves by a quarter of volumeLevel per tick and snaps back to -volumeLevel
                    // once past 1.5 times it. With volumeLevel 100 and a start of 0 it reaches
                    // -150 on the sixth tick and is set to -100.
                    scrollY -= volumeLevel / 4;
                    if (scrollY <= (-volumeLevel) * 6 / 4) {
                        scrollY = -volumeLevel;
                        if (finishing) {
                            if (bonusEnabled) {
                                setPhase((byte) 11);
                            } else {
                                // Hint 8 appears only when a further upgrade exists below choice 4
                                // and the published budget covers its cost, 150 + choice*50.
                                if (choice < 4 && MMain.lastTickTime >= 150 + choice * 50) {
                                    setSmogString(8);
                                }
                                startRound();
                                setTimer(0);
                            }
                        } else {
                            // Not finishing: the screen slides back in with the other drawMode.
                            // Entering drawMode 2 parks the cursor at slot 0; returning restores
                            // the saved position.
                            startMode = 3;
                            if (drawMode == 0) {
                                drawMode = 2;
                                // 位置待避
                                savedCol = gridCol;
                                savedRow = gridRow;
                                gridCol = 0;
                                gridRow = 0;
                                selectedSlot = 0;
                                cursorFrame = 4;
                                cursor = -1;
                                dialogState = -1;
                                battleFlag = 0;
                            } else {
                                drawMode = 0;
                                // 位置復帰
                                gridCol = savedCol;
                                gridRow = savedRow;
                                selectedSlot = gridRow * 3 + gridCol;
                                cursorFrame = 0;
                                for (i = 0; i < pickedFlags.length; i++) {
                                    pickedFlags[i] = false;
                                }
                            }
                        }
                    }
                }
                if (drawMode == 0) {
                    if (bonusActive) {
                        if (++dropCount >= 100) {
                            dropCount = 0;
                            bonusActive = false;
                            // An empty bench slot means the replaced unit is in a player slot, so
                            // the first of flagOffsets 1..4 that holds chosenSlotValue takes
                            // hintIndex. Otherwise the bench slot itself does.
                            if (benchSlots[selectedSlot] == -1) {
                                for (int i2 = 1; i2 < flagOffsets.length; i2++) {
                                    if (flagOffsets[i2] == chosenSlotValue) {
                                        flagOffsets[i2] = hintIndex;
                                        break;
                                    }
                                }
                            } else {
                                benchSlots[selectedSlot] = hintIndex;
                            }
                            DataTables.seedState[selectedSlot] = hintIndex;
                            // The new unit inherits the replaced unit's frame score.
                            DataTables.frameScores[hintIndex] = DataTables.frameScores[chosenSlotValue];
                            // A non-negative first rule weight of the new id is played as a sound.
                            if (hintIndex > -1 && DataTables.ruleWeights[hintIndex * 3] >= 0) {
                                soundPlayer.play(DataTables.ruleWeights[hintIndex * 3], false);
                            }
                            loadMonster();
                            refreshStats();
                            setSmogString(9);
                        }
                    }
                } else {
                    if (flashActive) {
                        upgradeTimer++;
                        if (upgradeTimer >= 15) {
                            flashActive = false;
                            upgradeTimer = 0;
                        }
                    }
                }
                // 表示値を目標値へ段階的に近づける
                if (resourceCounts[4] < DataTables.scoreBuffer[4]) {
                    upgradeTimer++;
                    // The step is picked so it never overshoots: a gap of 1000 closes in four
                    // ticks, as +900, +90, +9, +1.
                    if (resourceCounts[4] + 900 < DataTables.scoreBuffer[4]) {
                        resourceCounts[4] += 900;
                    } else if (resourceCounts[4] + 90 < DataTables.scoreBuffer[4]) {
                        resourceCounts[4] += 90;
                    } else if (resourceCounts[4] + 9 < DataTables.scoreBuffer[4]) {
                        resourceCounts[4] += 9;
                    } else {
                        resourceCounts[4]++;
                    }
                }
            } else if (mode == 4) {
                // Drains each eligible slot's pool into its level progress a little per tick. The
                // step is 1, or a fifth of the pool when it exceeds 5: 30 drains 6, leaving 24,
                // which drains 4. Units with a frame score of 34 or more are skipped.
                if (panelKind == 2) {
                    for (i = 1; i < flagOffsets.length; i++) {
                        int tempId = flagOffsets[i];
                        if (tempId != -1 && (DataTables.frameScores[tempId] < 34 && slotCounts[i - 1] > 0)) {
                            int plus = 1;
                            if (slotCounts[i - 1] > 5) {
                                plus = slotCounts[i - 1] / 5;
                            }
                            slotCounts[i - 1] -= plus;
                            levels[i - 1] += plus;
                            // The level resets to 0 on level-up, so progress past the threshold is
                            // dropped. With frame score 3 the threshold is 80.
                            if (levels[i - 1] >= DataTables.frameScores[tempId] * 10 + 50) {
                                levels[i - 1] = 0;
                                slotDamage[i - 1]++;
                            }
                        }
                    }
                }
            } else if (mode == 2 || mode == 3 || mode == 6) {
                int j2;
                if (debugLog) {
                    MMain.logMessage("RUN CHK 0");
                }
                if (mode == 2) {
                    setTimer(1);
                    if (currentScore > spawnDelay) {
                        if (!narrationPlayed) {
                            playNarration(0);
                        }
                    }
                    {
                        // A running player timer grows by kingDefense and spawns at
                        // spriteFrames[id][9] * 6. A value of 10 gives 60, reached in 20 ticks at
                        // kingDefense 3. Any running timer marks the player cell as firing.
                        boolean active = false;
                        for (j2 = 0; j2 < 5; j2++) {
                            if (lifeCounts[j2] > 0) {
                                lifeCounts[j2] += kingDefense;
                                if (lifeCounts[j2] >= DataTables.spriteFrames[flagOffsets[j2]][9] * 6) {
                                    lifeCounts[j2] = 0;
                                    spawnUnit(flagOffsets[j2], iconIds[j2], -1, -1);
                                    // Slot 0 earns no experience. Slots 1..4 gain 6 per spawn in
                                    // kingMode 0 or 2 and 3 otherwise, only while below 200.
                                    if (j2 > 0 && DataTables.frameScores[flagOffsets[j2]] < 34 && slotCounts[j2 - 1] < 200) {
                                        if (kingMode == 0 || kingMode == 2) {
                                            slotCounts[j2 - 1] += 6;
                                        } else {
                                            slotCounts[j2 - 1] += 3;
                                        }
                                    }
                                    iconIds[j2] = -1;
                                }
                                active = true;
                            }
                        }
                        for (j2 = 0; j2 < 4; j2++) {
                            if (slotLevel[j2] > 0) {
                                slotLevel[j2]++;
                                if (slotLevel[j2] >= DataTables.spriteFrames[57 + j2][9] * 6) {
                                    slotLevel[j2] = 0;
                                }
                            }
                        }
                        boardCells[playerIndex].firing = active;
                    }
                    // The event ends once counterC passes 150. Until then flagA drops missiles,
                    // and without it the screen shakes on alternate frames, harder once counterA
                    // exceeds 50.
                    if (counterA > 0) {
                        counterC++;
                        if (counterC > 150) {
                            counterA = 0;
                            shakeX = 0;
                            shakeY = 0;
                        } else if (flagA) {
                            if (counterB % 5 == 0) {
                                // Every fifth counterB value picks the next of the three missile
                                // slots and moves the drop 30 further right: 0 uses slot 0 at +0,
                                // 5 slot 1 at +30, 10 slot 2 at +60, 15 slot 0 at +90. A slot
                                // still active is skipped.
                                j2 = (counterB / 5) % 3;
                                if (!slots[j2].active) {
                                    slots[j2].spawn(speechBaseX + identity((counterB / 5) * 30), -MMain.randomInt(5) * 20, false);
                                }
                            }
                            // The post-increment compares the old value, so the drops stop after
                            // counterB passes 50.
                            if (counterB++ > 50) {
                                flagA = false;
                                counterA = 0;
                            }
                        } else {
                            if (counterA > 50) {
                                shakeX = (frame % 2) * 10;
                                shakeY = (frame % 2) * 10;
                            } else {
                                shakeX = (frame % 2) * 5;
                                shakeY = (frame % 2) * 2;
                            }
                        }
                    }
                    // Each of the three missile slots is updated with its effects and its four
                    // particle entries, even while the missile itself is inactive.
                    for (j = 0; j < 3; j++) {
                        if (slots[j].active) {
                            slots[j].update();
                        }
                        if (slots[j].effects != null) {
                            for (j2 = 0; j2 < slots[j].effectCount; j2++) {
                                slots[j].effects[j2].update();
                            }
                        }
                        if (slots[j].particles != null) {
                            for (j2 = 0; j2 < 4; j2++) {
                                if (slots[j].particles[j2] != null && slots[j].particles[j2].active) {
                                    slots[j].particles[j2].update();
                                }
                            }
                        }
                    }
                }

                if (debugLog) {
                    MMain.logMessage("RUN CHK 1");
                }
                if (mode == 2) {
                    boolean active = false;
                    if (mapData != null) {
                        advanceMonster();
                        for (j = 5; j < 26; j++) {
                            if (lifeCounts[j] > 0) {
                                // Maps timer index 5..25 to enemy action 21..41, so j 5 spawns
                                // action 21.
                                int action = j + 21 - 5;
                                lifeCounts[j] += enemySpeed;
                                if (lifeCounts[j] >= DataTables.spriteFrames[action][9] * 6 - comboBonus) {
                                    // Rows stagger by the enemy count modulo 5, giving five
                                    // vertical positions above Layout.baseY.
                                    spawnUnit((byte) action, j, anchorX - attackPower[action] * 3, Layout.baseY + (gCount % 5) * identity(4));
                                }
                                active = true;
                            }
                        }
                    }
                    boardCells[partnerIndex].firing = active;
                } else if (mode == 3 || mode == 6) {
                    animatedTicks++;
                    if (mode == 6) {
                        // kingMode 1 leaves after 20 ticks. The other modes start looping sound 15
                        // at tick 50 and leave at tick 200. The return skips every later step of
                        // this tick.
                        if (kingMode == 1) {
                            if (animatedTicks == 20) {
                                soundPlayer.play(15, false);
                                MMain.switchScene(game.gameLevel, -1);
                                return;
                            }
                        } else {
                            if (animatedTicks == 200) {
                                soundPlayer.stop();
                                MMain.switchScene(game.gameLevel, 2);
                                return;
                            } else if (animatedTicks == 50) {
                                soundPlayer.play(15, true);
                            }
                        }
                    } else if (mode == 3) {
                        // After 80 ticks the phase changes to 4 only once soundPending is false,
                        // so it can wait longer.
                        if (animatedTicks > 80) {
                            if (!soundPending) {
                                setPhase((byte) 4);
                            }
                        } else {
                            if (animatedTicks == 10) {
                                if (kingMode == 0 && hasBonus) {
                                    soundPlayer.play(56, false);
                                }
                            } else if (animatedTicks == 50) {
                                soundPlayer.play(14, false);
                            }
                        }
                    }
                }

                if (debugLog) {
                    MMain.logMessage("RUN CHK 3 tot partner : " + hCount);
                }
                for (i = 0; i < hCount; i++) {
                    if (partners != null && partners[i] != null) {
                        if (partners[i].running) {
                            partners[i].update();
                        }
                        for (j = 0; j < 3; j++) {
                            if (partners[i].sprites[j].active) {
                                partners[i].sprites[j].update();
                            }
                        }
                        if (partners[i].hasParts) {
                            // An exception while updating one partner's parts is logged and ends
                            // that partner's part loop only; the hit slots and the other partners
                            // are still updated.
                            try {
                                for (j = 0; j < partners[i].partTotal; j++) {
                                    if (partners[i].parts[j] != null) {
                                        if (partners[i].parts[j].active) {
                                            partners[i].parts[j].update();
                                        }
                                        if (partners[i].parts[j].effects != null) {
                                            for (j2 = 0; j2 < partners[i].parts[j].effectCount; j2++) {
                                                if (partners[i].parts[j].effects[j2] != null) {
                                                    partners[i].parts[j].effects[j2].update();
                                                }
                                            }
                                        }
                                        if (partners[i].parts[j].particles != null) {
                                            for (j2 = 0; j2 < 4; j2++) {
                                                if (partners[i].parts[j].particles[j2] != null && partners[i].parts[j].particles[j2].active) {
                                                    partners[i].parts[j].particles[j2].update();
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                MMain.logMessage("MSL EXEP : " + e);
                            }
                        }
                        for (j = 0; j < partners[i].slotTotal; j++) {
                            if (partners[i].hitSlots[j] != null && partners[i].hitSlots[j].alive) {
                                partners[i].hitSlots[j].update();
                            }
                        }
                    }
                }

                if (debugLog) {
                    MMain.logMessage("RUN CHK 4 tot enemy : " + gCount);
                }
                // Same traversal as for partners, without the exception guard. Effects
                // additionally need their alive flag set.
                for (i = 0; i < gCount; i++) {
                    if (units != null && units[i] != null) {
                        if (units[i].running) {
                            units[i].update();
                            if (hasBonus && units[i].spawnWait > 0) {
                                activeEffect.update();
                            }
                        }

                        for (j = 0; j < 3; j++) {
                            if (units[i].sprites[j] != null && units[i].sprites[j].active) {
                                units[i].sprites[j].update();
                            }
                        }
                        if (units[i].hasParts) {
                            for (j = 0; j < units[i].partTotal; j++) {
                                if (units[i].parts[j] != null) {
                                    if (units[i].parts[j].active) {
                                        units[i].parts[j].update();
                                    }
                                    if (units[i].parts[j].effects != null) {
                                        for (j2 = 0; j2 < units[i].parts[j].effectCount; j2++) {
                                            if (units[i].parts[j].effects[j2] != null && units[i].parts[j].effects[j2].alive) {
                                                units[i].parts[j].effects[j2].update();
                                            }
                                        }
                                    }
                                    if (units[i].parts[j].particles != null) {
                                        for (j2 = 0; j2 < 4; j2++) {
                                            if (units[i].parts[j].particles[j2] != null && units[i].parts[j].particles[j2].active) {
                                                units[i].parts[j].particles[j2].update();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (j = 0; j < units[i].slotTotal; j++) {
                            if (units[i].hitSlots[j] != null && units[i].hitSlots[j].alive) {
                                units[i].hitSlots[j].update();
                            }
                        }
                    }
                }
                if (debugLog) {
                    MMain.logMessage("RUN CHK 5");
                }
                for (i = 0; i < 6; i++) {
                    if (animations != null && animations[i] != null && animations[i].visible) {
                        animations[i].update();
                    }
                }
                if (debugLog) {
                    MMain.logMessage("RUN CHK 6");
                }
                // Each board cell needs six debris entries. A tower with particles needs four
                // non-null particle entries.
                for (i = 0; i < tCount; i++) {
                    if (boardCells != null && boardCells[i] != null) {
                        if (boardCells[i].alive) {
                            boardCells[i].update();
                        }
                        if (boardCells[i].marker != null) {
                            if (boardCells[i].marker.alive) {
                                boardCells[i].marker.update();
                            }
                        }
                        for (j = 0; j < 6; j++) {
                            if (boardCells[i].debris[j] != null && boardCells[i].debris[j].active) {
                                boardCells[i].debris[j].update();
                            }
                        }
                        if (boardCells[i].tower != null) {
                            if (boardCells[i].tower != null) {
                                if (boardCells[i].tower.active) {
                                    boardCells[i].tower.update();
                                }
                                if (boardCells[i].tower.effects != null) {
                                    for (j2 = 0; j2 < boardCells[i].tower.effectCount; j2++) {
                                        if (boardCells[i].tower.effects[j2] != null) {
                                            boardCells[i].tower.effects[j2].update();
                                        }
                                    }
                                }
                                if (boardCells[i].tower.particles != null) {
                                    for (j2 = 0; j2 < 4; j2++) {
                                        if (boardCells[i].tower.particles[j2].active) {
                                            boardCells[i].tower.particles[j2].update();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (lanes[i].alive) {
                        lanes[i].update();
                    }
                    if (markers[i].alive) {
                        markers[i].update();
                    }
                    if (bullets[i].alive) {
                        bullets[i].update();
                    }
                    if (gauges[i].alive) {
                        gauges[i].update();
                    }
                }
                // カーソルを0〜4の範囲で巡回させる
                if (shakeDir == 1) {
                    shakeOffset -= 10;
                    if (shakeOffset <= -50) {
                        shakeOffset = 50;
                        if (cursor == 4) {
                            cursor = 0;
                        } else {
                            cursor++;
                        }
                    } else if (shakeOffset == 0) {
                        shakeDir = -1;
                    }
                } else if (shakeDir == 0) {
                    shakeOffset += 10;
                    if (shakeOffset >= 50) {
                        shakeOffset = -50;
                        if (cursor == 0) {
                            cursor = 4;
                        } else {
                            cursor--;
                        }
                    } else if (shakeOffset == 0) {
                        shakeDir = -1;
                    }
                }
                if (flashIndex > -1) {
                    flashTicks++;
                    // The flash lasts half the motion vector row's length in ticks.
                    if (flashTicks >= DataTables.motionVectors[flashIndex].length / 2) {
                        flashIndex = -1;
                    }
                }
                if (autoAction != -1 && tickCounter % 10 == 0) {
                    doAutoAction();
                }
                for (i = 0; i < 20; i++) {
                    if (popups[i].alive) {
                        popups[i].update();
                    }
                }
                // Runs after every entity update, in this order.
                updateWorld();
                updateUi();
                updateCounters();
            }
            if (bonusTicks > 0) {
                bonusTicks++;
            }
            if (animX > 0) {
                animX++;
                // On tick 11 the level ends. kingMode 2 and 4 use idleTicks, capped at 100. On
                // every tenth value, kingMode 2 raises MMain.dirLeft until it reaches 6 and then
                // shows message 16 instead of switching scene.
                if (animX == 11) {
                    if (kingMode == 2 || kingMode == 4) {
                        if (idleTicks < 100) {
                            ++idleTicks;
                        }
                        if (idleTicks % 10 == 0) {
                            if (kingMode == 2) {
                                if (MMain.dirLeft < 6) {
                                    MMain.dirLeft++;
                                    saveProgress();
                                    MMain.switchScene(game.gameLevel, 2);
                                } else {
                                    showMessage(16, (byte) 0);
                                    saveProgress();
                                }
                            } else {
                                saveProgress();
                                MMain.switchScene(game.gameLevel, 2);
                            }
                        } else {
                            // Progress is saved before the arrays are released, and the key queue
                            // is drained before initLevel rebuilds the level.
                            saveProgress();
                            releaseArrays();
                            processKeyQueue();
                            initLevel();
                        }
                    } else {
                        // Other kingModes count rounds and switch scene with argument 1 on the
                        // hundredth round.
                        roundCount += 1;
                        saveProgress();
                        if (roundCount == 100) {
                            MMain.switchScene(game.gameLevel, 1);
                            return;
                        }
                        releaseArrays();
                        processKeyQueue();
                        initLevel();
                    }
                } else if (animX > 20) {
                    animX = 0;
                }
            }
            if (animY > 0) {
                animY += 1;
                if (animY < 12) {
                    if (animY == 11) {
                        soundPlayer.play(15, true);
                    } else if (animY == 2) {
                        soundPlayer.play(35, false);
                    }
                } else {
                    int tempId;
                    // The shown resource counts become the stored scores.
                    for (int i2 = 0; i2 < resourceCounts.length; i2++) {
                        DataTables.scoreBuffer[i2] = resourceCounts[i2];
                    }
                    // 経験値加算
                    for (int i2 = 0; i2 < levels.length; i2++) {
                        // Half of each eligible slot's pool is added to the unit's stored timing.
                        // At most one level-up happens per commit: a pool of 30 adds 15, and
                        // reaching frameScores*10 + 50 raises the score and clears the timing.
                        if (flagOffsets[i2 + 1] != -1 && DataTables.frameScores[flagOffsets[i2 + 1]] < 34) {
                            tempId = flagOffsets[i2 + 1];
                            DataTables.frameTimings[tempId] += (slotCounts[i2] / 2);
                            if (DataTables.frameTimings[tempId] >= DataTables.frameScores[tempId] * 10 + 50) {
                                levels[i2] = 0;
                                slotDamage[i2]++;
                                DataTables.frameTimings[tempId] = 0;
                                DataTables.frameScores[tempId]++;
                            }
                        }
                    }
                    // Stats are refreshed before teardown. animY is cleared last, so the commit
                    // runs only once.
                    refreshStats();
                    releaseArrays();
                    processKeyQueue();
                    initLevel();
                    animY = 0;
                }
            }
            if (blinkTicks > 0) {
                blinkTicks++;
                if (blinkTicks > 15) {
                    blinkTicks = 0;
                }
            }

            // Every active entry of the first 20 effects is released each unpaused tick.
            for (i = 0; i < 20; i++) {
                if (effects[i].active) {
                    effects[i].release();
                }
            }

            setRepaint(this);

            if (debugLog) {
                MMain.logMessage("END RUN..............");
            }
        }
    }
}
