/*
 * Runs the combat and end-of-level logic of one play scene. It matches an attacker's sprite
 * against pooled enemies, the units array and board cells, finds the first qualifying target
 * behind a position, handles phase changes that reset actors and compute the result-screen score,
 * stars and rewards, and builds the spawn queue and pooled enemies. All methods share instance
 * state: enemies is counted by hCount, units by gCount and boardCells by tCount, so each count
 * must cover only filled entries. prepareWave must run before spawnQueue is read, and spawnActor
 * grows hCount whenever it creates a new enemy.
 */
package com.melnetix.nakedking2free;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class GameScene extends GameView {
    /**
     * Static scene mode read by setPhase: 0 takes the score-based shake and reward-tier path, 2
     * and 4 take the item-unlock path, and any nonzero value fixes shakeAmount at 10 and the base
     * maxCount at 5.
     */
    static byte kingMode;
    /**
     * Per-type offset; spawnActor adds three times the entry for the spawned type to bossBaseX
     * when no x is passed.
     */
    static int[] flyingForce;
    Bitmap image;
    /**
     * Loaded on entering phase 6 from GameResources.cntFiles, entries 0 to 5.
     */
    Bitmap[] guardFrames;
    /**
     * Scratch sprite set held only while spawnActor builds a unit, then nulled before System.gc.
     */
    Frame[] currentSprites;
    /**
     * Slot 4 is read in phase 4: 0x10 opens reward panel 4, and any other positive value is looked
     * up in GameDataTables.rewardTiers.
     */
    byte[] countBytes;
    MMain game2;
    int earnedPoints;
    int shownScore;
    int entryCount;
    byte selection;
    int countA;
    byte mode;
    byte pendingPhase;
    int actionTicks;
    int bonusTicks;
    int animX;
    int animY;
    int killCount;
    int bossBaseX;
    int anchorX;
    int tCount;
    boolean hasBonus;
    boolean bossWave;
    boolean bonusEnabled;
    byte wave;
    byte lastWave;
    /**
     * Result rating of 1 to 3 set in phase 4, where lower currentScore gives more stars.
     */
    int stars;
    int rewardTimer;
    boolean rewardPending;
    /**
     * 0 after entering phase 11; phase 4 sets 2 when the bonus condition holds and 3 when it
     * fails.
     */
    byte bonusType;
    /**
     * Chooses how bonusValue is judged and shown: 0 against earnedPoints, 1 as a time limit
     * against currentScore, any other value against pointsB.
     */
    int timerMode;
    int bonusValue;
    int bonus;
    int bonusCounter;
    String caption;
    String footer;
    int savedCol;
    /**
     * gridA, gridB and gridC are allocated by processKeyQueue together with bufferA to bufferC,
     * whose -1 entries mark free slots.
     */
    Frame[][] gridA;
    Frame[][] gridB;
    Frame[][] gridC;
    byte[] bufferA;
    byte[] bufferB;
    byte[] bufferC;
    int slotCount;
    int slotCount2;
    int slotCount3;
    int frameIndex;
    int itemSpawnId;
    int pointsB;
    /**
     * Counts enemies of type 0 that spawnActor creates new; pooled reuse does not add to it.
     */
    int coinCount;
    int shakeAmount;
    int maxCount;
    int currentScore;
    byte panelKind;
    /**
     * X of the last entry of units hit in findTargetInRange.
     */
    int lastSpawnX;
    int blinkTimer;
    SpriteAnimator[] animations;
    int hCount;
    int gCount;
    int extraBudget;
    int spawnBufferSize;
    /**
     * Reset to 0 with bufferHead by prepareWave each time a new spawnQueue is built.
     */
    int bufferTail;
    int bufferHead;
    byte introStage;
    BossUnit[] units;
    /**
     * Pool filled by spawnActor at the first null slot; the other methods scan only the first
     * hCount entries.
     */
    Unit[] enemies;
    /**
     * Last entry of units hit by findTargetInRange.
     */
    BossUnit currentEnemy;
    /**
     * Last entry of enemies that findTargetInRange hit or targeted.
     */
    Unit bossUnit;
    Fighter board;
    SpriteEffect2 activeEffect;
    /**
     * Only the first tCount entries are used. variant decides which attacks reach a cell: 1 takes
     * hits from the enemies scan, 2 from the units scan, 3 from both, and 0 is free to be claimed
     * by target types 4 and 5.
     */
    Building[] boardCells;
    Bitmap[] bitmapsA;
    Bitmap[] bitmapsB;
    Matrix matrix = new Matrix();
    /**
     * Six counters copied into GameDataTables.scoreBuffer on entering phase 6.
     */
    int[] resourceCounts = new int[6];
    /**
     * Nine slots where -1 means empty; phase 4 writes a matched reward tier into slot 1 + i.
     */
    byte[] benchSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Parallel to spawnCounts: each spawn of a type bumps spawnCounts at every index whose
     * flagOffsets entry equals that type.
     */
    final byte[] flagOffsets = new byte[5];
    final byte[] spawnCounts = {-1, -1, -1, -1, -1};
    /**
     * Null until prepareWave runs; holds kind numbers already offset by 21.
     */
    int[] spawnQueue = null;

    // Returns the x position of what was hit, or -1 when nothing was hit.
    public int findTargetInRange(Fighter fighter, Actor actor, int reach, int rowRange, byte targetType, int damage) {
        // hitX tracks the x of the latest hit while scanning, so a call that hits several targets
        // returns the x of the last one.
        int hitX = -1;
        // Set to 1 when a hit stops the attack from also reaching board cells; while it stays 0,
        // the cell pass runs after the scan.
        int absorbed = 0;
        SpriteAnimator sprite = null;
        // The sprite comes from fighter when it is given, else from actor; sprite is dereferenced
        // right after, so one of them must be non-null.
        if (fighter != null) {
            sprite = fighter.sprite;
        } else if (actor != null) {
            sprite = actor.sprite;
        }
        int x = sprite.getPosX();
        int y = sprite.getPosY();
        int width = sprite.width;
        int resultX;
        // Dispatch on targetType: 0 and 2 scan units (0 stops at the first hit, 2 hits all), 1 and
        // 3 scan enemies (1 first, 3 all), 4 and 5 claim a board cell, and any other value returns
        // -1.
        if (targetType != 0 && targetType != 2) {
            if (targetType != 1 && targetType != 3) {
                // Type 4 snaps the sprite onto the first alive kind-3 cell that is free or already
                // variant 1, overlaps it and has pad below 3. The cell becomes variant 1 and pad
                // counts up, so a cell takes at most three claims. Example: x 100, width 40 and
                // identity(reach) 20 span 60 to 140, which overlaps a cell at 150 of width 40 (130
                // to 170).
                if (targetType == 4) {
                    for (int index = 0; index < tCount; index++) {
                        if (boardCells[index].kind == 3 && (boardCells[index].variant == 0 || boardCells[index].variant == 1)) {
                            int cellX = boardCells[index].posX;
                            int cellWidth = boardCells[index].width;
                            if (width / 2 + x + this.identity(reach) >= cellX - cellWidth / 2 && cellWidth / 2 + cellX >= x - width / 2 - this.identity(reach) && boardCells[index].alive
                                    && boardCells[index].pad < 3) {
                                sprite.setPosX(cellX);
                                boardCells[index].variant = 1;
                                boardCells[index].pad++;
                                return cellX;
                            }
                        }
                    }
                    return hitX;
                }
                // Same as type 4, but claims cells as variant 2.
                if (targetType == 5) {
                    for (int index = 0; index < tCount; index++) {
                        if (boardCells[index].kind == 3 && (boardCells[index].variant == 0 || boardCells[index].variant == 2)) {
                            int cellX = boardCells[index].posX;
                            int cellWidth = boardCells[index].width;
                            if (width / 2 + x + this.identity(reach) >= cellX - cellWidth / 2 && cellWidth / 2 + cellX >= x - width / 2 - this.identity(reach) && boardCells[index].alive
                                    && boardCells[index].pad < 3) {
                                sprite.setPosX(cellX);
                                boardCells[index].variant = 2;
                                boardCells[index].pad++;
                                return cellX;
                            }
                        }
                    }
                }
                return hitX;
            }
            // Enemies scan; resultX is reused per enemy as its x and is the value returned when
            // the scan breaks.
            int index = 0;
            while (true) {
                if (index >= hCount) {
                    resultX = hitX;
                    break;
                }
                if (enemies[index] != null && enemies[index].active && !enemies[index].sprite.hidden) {
                    resultX = enemies[index].getX();
                    int targetY = enemies[index].getY();
                    // The enemy's right edge must reach the attacker's left edge less the reach
                    // and a slack of identity(30), its x must not pass x plus the reach, and its y
                    // must lie strictly inside rowRange of the attacker's y, so a rowRange of 0
                    // never hits.
                    if (enemies[index].sprite.width / 2 + resultX >= x - width / 2 - this.identity(reach) - this.identity(30) && this.identity(reach) + x >= resultX && y - rowRange < targetY
                            && targetY < y + rowRange) {
                        byte kind = enemies[index].kind;
                        if (fighter != null) {
                            // Move 71 affects only kind-0 enemies and skips all others. The first
                            // one in range takes the hit, absorbs the attack and ends the scan,
                            // yet the call returns -1 because hitX was never set.
                            if (fighter.moveId == 71) {
                                if (kind == 0) {
                                    enemies[index].takeHit(damage, 2);
                                    absorbed = 1;
                                    resultX = hitX;
                                    break;
                                }
                            } else if (kind != 0) {
                                // Mode 7 clears the state of the first nonzero-kind enemy in range
                                // without damage and returns its x; absorbed stays 0, so the cell
                                // pass still runs.
                                if (fighter.mode == 7) {
                                    enemies[index].clearState();
                                    break;
                                }
                                // Mode 8 damages and stuns every enemy in range and keeps scanning
                                // without absorbing, so board cells can be hit as well.
                                if (fighter.mode == 8) {
                                    enemies[index].takeHit(damage, 2);
                                    enemies[index].setStun(true, 5);
                                    hitX = resultX;
                                } else if (!enemies[index].shielded) {
                                    if (enemies[index].airborne) {
                                        enemies[index].takeHit(0, 2);
                                    } else {
                                        enemies[index].takeHit(damage, 2);
                                    }
                                    absorbed = 1;
                                    this.bossUnit = enemies[index];
                                    // Move 63 also charges the enemy whenever randomInt(10) comes
                                    // out below 3.
                                    if (fighter.moveId == 63 && MMain.randomInt(10) < 3) {
                                        enemies[index].setCharge(true, 15);
                                    }
                                    if (targetType == 1) {
                                        absorbed = 1;
                                        break;
                                    }
                                    hitX = resultX;
                                }
                            }
                        } else if (actor != null && kind != 0) {
                            // Actor hits: an airborne enemy takes zero damage. A shielded one
                            // loses its shield and takes damage only from action types 3, 11 or 8
                            // while scratchBuffer[5] is not 1. Either way it still becomes
                            // bossUnit and the target.
                            if (enemies[index].airborne) {
                                enemies[index].takeHit(0, 2);
                            } else if (enemies[index].shielded) {
                                if ((actor.actionType == 3 || actor.actionType == 11 || actor.actionType == 8) && GameDataTables.scratchBuffer[5] != 1) {
                                    enemies[index].setShield(false, 0);
                                    enemies[index].takeHit(damage, 2);
                                }
                            } else {
                                // actor.flags adds a side effect before the damage: 0 always
                                // charges, 2 charges when randomInt(15) is 0, 3 special-charges
                                // while chargeCounter is positive, 4 always special-charges, and 5
                                // and 6 clear state with dust or dash when randomInt(3) is 0.
                                if (actor.flags == 0) {
                                    enemies[index].setCharge(true, 10);
                                } else if (actor.flags == 2) {
                                    if (MMain.randomInt(15) < 1) {
                                        enemies[index].setCharge(true, 8);
                                    }
                                } else if (actor.flags == 3) {
                                    if (actor.chargeCounter > 0) {
                                        enemies[index].setSpecialCharge(true, 3);
                                    }
                                } else if (actor.flags == 4) {
                                    enemies[index].setSpecialCharge(true, 3);
                                } else if (actor.flags == 5) {
                                    if (MMain.randomInt(3) < 1) {
                                        enemies[index].clearState();
                                        enemies[index].dustBurst();
                                    }
                                } else if (actor.flags == 6 && MMain.randomInt(3) < 1) {
                                    enemies[index].setDash(true);
                                }
                                enemies[index].takeHit(damage, 2);
                            }
                            // Action types 4, 12 and 1 leave absorbed at 0, so the attack also
                            // goes on to the board cells.
                            if (actor.actionType != 4 && actor.actionType != 12 && actor.actionType != 1) {
                                absorbed = 1;
                            } else {
                                absorbed = 0;
                            }
                            this.bossUnit = enemies[index];
                            if (targetType == 1) {
                                break;
                            }
                            hitX = resultX;
                        }
                    }
                }
                index++;
            }
            // Cell pass for alive cells of variant 1 or 3. A cell in range replaces the enemy x as
            // the result; if no cell is in range, the enemy scan result stands.
            if (absorbed == 0) {
                for (int cellIndex = 0; cellIndex < tCount; cellIndex++) {
                    if (boardCells[cellIndex].alive && (boardCells[cellIndex].variant == 1 || boardCells[cellIndex].variant == 3)) {
                        hitX = boardCells[cellIndex].posX;
                        int cellWidth = boardCells[cellIndex].width;
                        int inRange = 0;
                        // A fighter reaches a cell by horizontal overlap alone, except with move
                        // 71.
                        if (fighter != null && width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)
                                && fighter.moveId != 71) {
                            inRange = 1;
                        }
                        if (actor != null) {
                            // Action types 3 and 11 also need the actor's y to be greater than
                            // groundY minus the cell height. Type 9 never reaches cells, and other
                            // types need only the overlap.
                            if (actor.actionType != 3 && actor.actionType != 11) {
                                if (actor.actionType != 9 && width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)) {
                                    inRange = 1;
                                }
                            } else if (width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)
                                    && actor.getY() > GameConstants.groundY - boardCells[cellIndex].height) {
                                inRange = 1;
                            }
                        }
                        if (inRange != 0) {
                            if (fighter != null) {
                                // Fighter lockState 4 triples the damage on cells, and actor
                                // action type 8 doubles it.
                                if (fighter.lockState == 4) {
                                    damage *= 3;
                                }
                            } else if (actor != null && actor.actionType == 8) {
                                damage *= 2;
                            }
                            boardCells[cellIndex].takeDamage(damage, 2);
                            // Type 1 returns at the first damaged cell; type 3 goes on and damages
                            // every overlapping cell.
                            if (targetType == 1) {
                                return hitX;
                            }
                            resultX = hitX;
                        }
                    }
                }
                return resultX;
            }
        } else {
            // Units scan. Each kind below decides whether hitX is set, and the hit itself is
            // applied once hitX is not -1.
            int index = 0;
            while (true) {
                if (index >= gCount) {
                    resultX = hitX;
                    break;
                }
                if (units[index] != null && units[index].active && units[index].kind != 21 && !units[index].sprite.hidden) {
                    int targetX = units[index].getX();
                    int targetY = units[index].getY();
                    int targetWidth = units[index].sprite.width;
                    // Mirror of the enemies test: the unit's left edge less identity(30) must be
                    // no further than the attacker's right edge plus the reach, and the unit's x
                    // must be at least x minus the reach, with the same strict row band.
                    if (width / 2 + x + this.identity(reach) >= targetX - targetWidth / 2 - this.identity(30) && targetX >= x - this.identity(reach) && y - rowRange < targetY
                            && targetY < y + rowRange) {
                        byte kind = units[index].kind;
                        if (kind != 53 && kind != 72) {
                            // Kind 55 is hit only by actor types 3 and 11, and kind 52 only by
                            // actor types 0, 3 and 11.
                            if (kind == 55) {
                                if (actor != null && (actor.actionType == 3 || actor.actionType == 11)) {
                                    hitX = targetX;
                                }
                            } else if (kind == 52) {
                                if (actor != null && (actor.actionType == 0 || actor.actionType == 3 || actor.actionType == 11)) {
                                    hitX = targetX;
                                }
                            } else if (kind != 36 && kind != 37) {
                                // Kind 68 is always hit, and actor types 3 and 11 also push it
                                // into its hit state.
                                if (kind == 68) {
                                    if (actor != null && (actor.actionType == 3 || actor.actionType == 11)) {
                                        units[index].enterHitState();
                                        hitX = targetX;
                                    } else {
                                        hitX = targetX;
                                    }
                                } else if (kind == 71) {
                                    if (fighter != null && fighter.mode == 6) {
                                        units[index].setFadeOut(true);
                                        hitX = targetX;
                                    }
                                } else {
                                    // For all other kinds, a fighter in mode 6 aborts the whole
                                    // call with -1 before this unit is damaged, even if earlier
                                    // units were already hit.
                                    if (fighter != null && fighter.mode == 6) {
                                        return -1;
                                    }
                                    hitX = targetX;
                                }
                            } else if (units[index].shielded) {
                                if (actor != null) {
                                    if (actor.actionType == 3 || actor.actionType == 11) {
                                        units[index].setShield(false, 0);
                                        hitX = targetX;
                                    }
                                } else if (fighter != null && (fighter.moveId == 17 || fighter.moveId == 58)) {
                                    units[index].setShield(false, 0);
                                    hitX = targetX;
                                }
                            } else {
                                hitX = targetX;
                            }
                        } else if (units[index].timer == 0) {
                            if (fighter != null && (fighter.moveId == 17 || fighter.moveId == 58)) {
                                if (fighter.moveId == 58) {
                                    absorbed = 0;
                                    hitX = targetX;
                                } else if (fighter.moveId == 17) {
                                    hitX = targetX;
                                }
                            }
                        } else {
                            hitX = targetX;
                        }
                        if (hitX != -1) {
                            units[index].takeHit(damage, 2);
                            this.currentEnemy = units[index];
                            this.lastSpawnX = targetX;
                            // Actor hits absorb unless action type is 1. One randomInt(15) roll is
                            // shared by the flags 2 charge and the flags 1 stun.
                            if (actor != null) {
                                if (actor.actionType == 1) {
                                    absorbed = 0;
                                } else {
                                    absorbed = 1;
                                }
                                int chance = MMain.randomInt(15);
                                if (actor.flags == 0) {
                                    units[index].setCharge(true, 10);
                                } else if (actor.flags == 2) {
                                    if (chance < 1) {
                                        units[index].setCharge(true, 8);
                                    }
                                } else if (actor.flags == 1 && chance < 1) {
                                    units[index].setStun(true, 5);
                                }
                                // Kind reactions: 42 tries to dodge type-1 attacks, 46 heals by 50
                                // and shows king help 15 on type 11, and 75 enrages on types 1 and
                                // 11.
                                if (kind == 42) {
                                    if (actor.actionType == 1) {
                                        units[index].tryDodge();
                                    }
                                } else if (kind == 46) {
                                    if (actor.actionType == 11) {
                                        units[index].heal(50);
                                        GameView.setKingHelp(15);
                                    }
                                } else if (kind == 75 && (actor.actionType == 1 || actor.actionType == 11)) {
                                    units[index].enterRage();
                                }
                            } else {
                                // Fighter hits on units always absorb, so the cell pass is skipped
                                // afterwards.
                                absorbed = 1;
                            }
                            // Type 0 stops at the first unit hit; type 2 keeps scanning.
                            if (targetType == 0) {
                                resultX = hitX;
                                break;
                            }
                        }
                    }
                }
                index++;
            }
            // Cell pass for alive cells of variant 2 or 3, reached only when nothing absorbed the
            // attack.
            if (absorbed == 0) {
                for (int cellIndex = 0; cellIndex < tCount; cellIndex++) {
                    if (boardCells[cellIndex].alive && (boardCells[cellIndex].variant == 2 || boardCells[cellIndex].variant == 3)) {
                        hitX = boardCells[cellIndex].posX;
                        int cellWidth = boardCells[cellIndex].width;
                        int inRange = 0;
                        if (actor != null) {
                            // Actor type 3 also needs its y to be greater than groundY minus the
                            // cell height; other actor types need only the overlap.
                            if (actor.actionType == 3) {
                                if (width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)
                                        && actor.getY() > GameConstants.groundY - boardCells[cellIndex].height) {
                                    inRange = 1;
                                }
                            } else if (width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)) {
                                inRange = 1;
                            }
                        }
                        // Fighters reach cells by overlap with any move except 18.
                        if (fighter != null && fighter.moveId != 18 && width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2
                                && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)) {
                            inRange = 1;
                        }
                        if (inRange != 0) {
                            // Fighter lockState 4 doubles the damage on this side, where the enemy
                            // side tripled it.
                            if (fighter != null && fighter.lockState == 4) {
                                damage *= 2;
                            }
                            boardCells[cellIndex].takeDamage(damage, 2);
                            if (targetType == 0) {
                                return hitX;
                            }
                            resultX = hitX;
                        }
                    }
                }
                return resultX;
            }
        }
        // Reached only when the scan absorbed the attack, so its result is returned and cells stay
        // untouched.
        hitX = resultX;
        return hitX;
    }

    public int findNearestDistance(boolean checkCells, int x, int minGap, int maxGap)
    {
        // Returns the distance from x to the first qualifying target, or -1. Candidates are
        // checked in array order, not by closeness.
        int distance = 0;
        boolean found = false;
        if(checkCells)
        {
            // With checkCells set, the first alive cell of variant 1 or 3 whose right edge is at
            // or past x - maxGap wins; minGap plays no part for cells.
            for(int cellIndex = 0; cellIndex < tCount; cellIndex++)
            {
                if(boardCells[cellIndex].alive && (boardCells[cellIndex].variant == 1 || boardCells[cellIndex].variant == 3))
                {
                    int cellRight = boardCells[cellIndex].posX + boardCells[cellIndex].width / 2;
                    if(x - maxGap <= cellRight)
                    {
                        distance = Math.abs(cellRight - x);
                        found = true;
                        break;
                    }
                }
            }

        }
        if(!found)
        {
            for(int enemyIndex = 0; enemyIndex < hCount; enemyIndex++)
            {
                if(enemies[enemyIndex] != null && enemies[enemyIndex].active && enemies[enemyIndex].kind != 0)
                {
                    int enemyX = enemies[enemyIndex].getX();
                    // Enemy window runs from x - maxGap - 60 to x - minGap. Example: x 400, minGap
                    // 20 and maxGap 100 give 240 to 380, and an enemy at 300 returns 100.
                    if(x - maxGap - 60 <= enemyX && enemyX <= x - minGap)
                    {
                        // Without checkCells, any active nonzero-kind enemy in the window counts;
                        // with it, and no cell found, only kinds 18 and 19 count.
                        if(!checkCells)
                        {
                            distance = Math.abs(enemyX - x);
                            found = true;
                            break;
                        }
                        if(enemies[enemyIndex].kind == 18 || enemies[enemyIndex].kind == 19)
                        {
                            distance = Math.abs(enemyX - x);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        if(!found)
            distance = -1;
        return distance;
    }

    public void processKeyQueue() {
        // Resets the three slot counters and allocates three fresh slot tables of 20, 15 and 20
        // entries. Each byte buffer is filled with -1 to mark every slot free, and the old tables
        // are dropped.
        slotCount = 0;
        slotCount2 = 0;
        slotCount3 = 0;
        gridA = new Frame[20][];
        bufferA = new byte[20];

        for(int k=0; k<20; k++)
            bufferA[k] = -1;

        gridB = new Frame[15][];
        bufferB = new byte[15];
        for(int k=0; k<15; k++)
            bufferB[k] = -1;
        gridC = new Frame[20][];
        bufferC = new byte[20];
        for(int k=0; k<20; k++)
            bufferC[k] = -1;
    }

    protected void setPhase(byte type)
    {
         // Does nothing when the phase is unchanged, so repeated calls never re-run the entry work
         // such as scoring, music or unit resets.
         if(mode != type) {
              mode = type;
             // Every phase change hides king help and restarts the blink timer before the
             // per-phase setup.
             kingHelpShown = false;
             kingHelpActive = false;
             kingHelpOffset = 0;
             blinkTimer = 0;
            // Phases 5 and 7 only raise their flag (7 also starts music 35) and return early.
            if (mode == 5){
                animX = 1;
                return;
            }
           if (mode == 7){
                animY = 1;
                soundPlayer.playMusic(35, false);
                return;
            }
            else if (mode == 3){
                // Phase 3 resets active units, clears introStage while killCount is below anchorX
                // and adds randomInt(3) + 10 to extraBudget when selection is below 4.
                for(int i = 0; i < gCount; i++)
                     if (units[i] != null && units[i].active)
                          units[i].reset();
                if (killCount < anchorX)
                      introStage = 0;
                if (selection < 4)
                      extraBudget += MMain.randomInt(3) + 10;
                bonusTicks = 0;
                frameIndex =  0;
                setVib((byte)4);
                 soundPlayer.stopMusic();

            } else if (mode == 6){
                // Phase 6 resets active enemies, loads guard frames, copies resourceCounts into
                // scoreBuffer, adds randomInt(3) + 3 to extraBudget when selection is below 4,
                // then refreshes layout and writes items.
                for(int i = 0; i < hCount; i++)
                    if (enemies[i] != null && enemies[i].active)
                        enemies[i].reset();
                guardFrames = MMain.loadBitmapsFromNamesRange(GameResources.cntFiles, 0, 5);
                actionTicks = 0;
                setVib((byte)4);
                for(int i = 0; i < resourceCounts.length; i++)
                    GameDataTables.scoreBuffer[i] = resourceCounts[i];
                if (selection < 4)
                     extraBudget += MMain.randomInt(3) + 3;
                refreshLayout();
                 writeItems(true);
                 soundPlayer.stopMusic();

            } else if (mode == 4) {
                panelKind = 1;
                bonusTicks = 1;
                if (kingMode == 0) {
                    // Shake shrinks as currentScore grows and reaches 0 at 240. Example:
                    // currentScore 200 gives (240 - 200) / 10 = 4.
                    shakeAmount = currentScore >= 240
                            ? 0
                            : (240 - currentScore) / 10;
                } else {
                    shakeAmount = 10;
                }
                shownScore = 0;
                // Points come from time under 300, three times maxCount and a flat 500, with a
                // floor of 500. Example: currentScore 200 and dirRight 1 give 300 + 600 + 500 =
                // 1400.
                earnedPoints = currentScore >= 300
                        ? 0
                        : (300 - currentScore) * 3;
                maxCount = MMain.dirRight * 100 + 100;
                earnedPoints = earnedPoints + (maxCount * 3);
                earnedPoints = earnedPoints + 500;
                if (earnedPoints < 500)earnedPoints = 500;
                if (kingMode == 0) {
                    // Coin count is earnedPoints / 100 capped at 30 (1400 gives 14), then
                    // randomInt(6) and bonus are added before addStat records it.
                    maxCount = earnedPoints / 100 > 30 ? 30 : earnedPoints / 100;
                } else {
                    maxCount = 5;
                }
                maxCount = maxCount + MMain.randomInt(6);
                stars = 1;
                // Boss waves give 3 stars below 300 and 2 below 360. Other waves use 180 and 210
                // plus countA / 2, so countA 40 moves the limits to 200 and 230.
                if (bossWave) {
                    if (currentScore < 300)
                        stars = 3;
                    else if (currentScore < 360)
                        stars = 2;
                } else {
                    if (currentScore < 180 + countA / 2)
                        stars = 3;
                    else if (currentScore < 210 + countA / 2)
                        stars = 2;
                }
                if (bonusEnabled) {
                    if (timerMode == 0) {
                        // bonusType 2 means the target was met: at least bonusValue points, at
                        // most bonusValue as currentScore, or at least bonusValue in pointsB.
                        bonusType = (byte) (bonusValue <= earnedPoints ? 2 : 3);
                    } else if (timerMode == 1) {
                        bonusType = (byte) (bonusValue >= currentScore ? 2 : 3);
                    } else {
                        bonusType = (byte) (bonusValue <= pointsB ? 2 : 3);
                    }
                }
                maxCount = maxCount + bonus;
                addStat((byte) 4, maxCount);

                if ((kingMode == 0) ) {
                       if (countBytes[4] > 0)
                       {
                            // Any positive value other than 0x10 opens panel 0 and stores the tier
                            // in both seedState[i + 1] and benchSlots[1 + i] for the first
                            // matching index; with no match nothing is stored.
                            if (countBytes[4] != 0x10) {
                                 panelKind = 0;
                                 bonusTicks = 1;
                               for(int i = 0; i < GameDataTables.rewardTiers.length; i++)
                                    if (GameDataTables.rewardTiers[i] == countBytes[4]){
                                         benchSlots[1 + i] = GameDataTables.seedState[i + 1] = countBytes[4];
                                         break;
                                    }
                            }
                           else
                           {
                               // Value 0x10 opens reward panel 4 with rewardTimer set to 0x10 and
                               // no reward pending.
                               panelKind = 4;
                             bonusTicks = 1;
                             rewardTimer = 0x10;
                             rewardPending = false;
                            }
                        }
                      else if (hasBonus) {
                          panelKind = 0;
                          bonusTicks = 1;
                          soundPlayer.playMusic(22, false);
                      }
                }
                else if ((kingMode == 2 || kingMode == 4)&& itemSpawnId > -1) {
                    // In king modes 2 and 4, a pending item id is marked as 1 in scratchBuffer and
                    // saved at once.
                    GameDataTables.scratchBuffer[itemSpawnId] = 1;
                      writeItems(true);
                }
            }
            else if (mode == 11){
                bonusType = 0;
                bonusCounter = 0;
                // Timer captions show minutes and seconds without padding. Example: bonusValue 125
                // becomes "2 : 5" after strInfo[3].
                if (timerMode == 1)
                    caption = new StringBuilder().append(strInfo[3]).append(Integer.toString(bonusValue / 60)).append(" : ").append(Integer.toString(bonusValue % 60)).toString();
                else if (timerMode == 0)
                    caption = new StringBuilder().append(strInfo[2]).append(Integer.toString(bonusValue)).toString();
                else caption = new StringBuilder().append(strInfo[4]).append(Integer.toString(bonusValue)).toString();
                this.footer = "TIP : " + strTip[MMain.randomInt(strTip.length)];
           }
        }
    }

    public void prepareWave(byte waveId, byte baseCount, byte extraRange, byte kinds[]) {
        // Resets the wave markers and queue indices and drops the old queue before System.gc, so
        // the new array is allocated after the old one is released.
        wave = waveId;
        lastWave = -1;
        bufferTail = 0;
        bufferHead = 0;
        spawnQueue = null;
        System.gc();
        // Queue size is baseCount plus randomInt(extraRange) only when extraRange exceeds 1; 0 or
        // 1 gives exactly baseCount.
        if (extraRange > 1) {
            spawnBufferSize = baseCount + MMain.randomInt(extraRange);
        } else spawnBufferSize = baseCount;
        spawnQueue = new int[spawnBufferSize];
        // Only kinds[0] to kinds[2] are used, so kinds needs at least three entries. Example:
        // kinds {2, 5, 7} with offset 1 fills 26, 28, 23, 26 and so on.
        int offset = MMain.randomInt(3);
        for(int i = 0; i < spawnQueue.length; i++) {
            this.spawnQueue[i] = kinds[(i + offset) % 3] + 21;
        }
    }

    public void spawnActor(byte type, byte state, int xPos, int yPos) {

        byte[] frames = GameDataTables.spriteFrames[type];
        int spawnX;
        // An x of -1 places the spawn at bossBaseX plus three times flyingForce for the type.
        if (xPos == -1) {
            spawnX = bossBaseX + flyingForce[type] * 3;
        } else {
            spawnX = xPos;
        }
        if (yPos == -1) {
            // A y of -1 staggers spawns over five lanes below groundY using hCount % 5.
            yPos = GameConstants.groundY + hCount % 5 * this.identity(4);
        }
        for(int i = 0; i < spawnCounts.length; i++) {
            if (flagOffsets[i] == type) {
                spawnCounts[i]++;
            }
        }
        // First reuses an inactive pooled enemy of the same kind. That path returns early, so it
        // skips the spawn sound and leaves hCount unchanged.
        for(int i = 0; i < hCount; i++) {
            if (enemies[i] == null || enemies[i].active || enemies[i].kind != type) {
                continue;
            }
            enemies[i].startMove(spawnX, yPos, type);
            enemies[i].setState3(state);
            if (type == 16 || type == 17) {
                selectStage(type, i);
            }
            return;
        }
        // Otherwise the first null slot among the first 100 gets a new Unit built from the monster
        // frames just queued, using the last animator at entryCount - 1.
        for(int i = 0; i < 100; i++) {
            if (enemies[i] != null) {
                continue;
            }
            currentSprites = getMonsterFrames((byte) 1, type);
            queueSprites(currentSprites, 0, false, true, 0);
            enemies[i] = new Unit(this, animations[entryCount - 1], GameDataTables.moveTables[type], bitmapsA, type, frames, i);
            enemies[i].startMove(spawnX, yPos, type);
            enemies[i].setState3(state);
            enemies[i].loadEffects();
            // A non-negative frames[2] names a part to attach. Type 19 swaps it for part 0x27 when
            // scratchBuffer[0] is 1, and type 12 for 0x29 when scratchBuffer[2] is 1.
            if (frames[2] >= 0) {
                byte partId = frames[2];
                if ((type == 19) && (GameDataTables.scratchBuffer[0] == 1))
                       partId = 0x27;
                   else
                if ((type == 12) && (GameDataTables.scratchBuffer[2] == 1))
                      partId = 0x29;
                byte[] partFrames = GameDataTables.trapDefinitions[partId];
                currentSprites = getSpriteSet((byte) 0, partId);
                enemies[i].initParts(currentSprites, partFrames, GameDataTables.trapParams[partId], getBitmaps(partFrames[5]));
            }
            if ((type == 16 || type == 17)) {
                selectStage(type, i);
            }
            else  if (type == 0)
                     coinCount ++;
            currentSprites = null;
            System.gc();
            // New enemies fill the lowest null slot, so hCount grows by one per creation and
            // bounds every later scan of enemies.
            hCount++;
            break;
        }
         // For types below 21, ruleWeights holds triples: entry 0 is the sound, and entry 2 plays
         // it when randomInt(10) is below it. The sound is panned from the xPos argument as
         // passed.
         int soundIndex = type * 3;

          if (type < 21)
             if (soundIndex >= 0 && MMain.randomInt(10) < GameDataTables.ruleWeights[soundIndex + 2])
                 soundPlayer.playSound(GameDataTables.ruleWeights[soundIndex], MMain.computeScrollFactor(xPos));
    }
}
