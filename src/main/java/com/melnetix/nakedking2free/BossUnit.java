/*
 * Runs one monster in the battle. The constructor turns a stats row, the stage number, the
 * difficulty and the game mode into health, damage, speed and a boss flag. startMove readies the
 * unit for a new entry with a search window, a kind-specific opening action and fresh health, and
 * update then drives it once per tick. update is a state machine on actState. Most of its
 * decisions are taken when atLastFrame marks the end of an animation loop, and they ask the shared
 * GameScene for target distances, castle positions and hitMonster before calling enter methods,
 * spawning missiles or placing effects and other monsters. While deathTicks is positive, update
 * plays a burst-and-drop sequence instead and then calls reset, which is also how units remove
 * themselves; reset counts the kill and either plays a boss sound and sets stage phase 3 or rolls
 * drops, spawns children and re-sorts units.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class BossUnit extends Fighter {
    /**
     * Static, so a single value is shared by every instance of this class rather than kept per
     * unit; it is written in startMove and not read anywhere in this class.
     */
    static int swayPhase;
    /**
     * Limits how often kind 48 enters its healing actState 4. The idle and close-range branches
     * allow it while below 3, and the special-end branch allows it while below 5. startMove clears
     * it for kind 48 only, so every heal within one life counts toward both caps.
     */
    int healCount;
    int bonusCount;
    /**
     * Set only for kind 49 when it starts an attack from the walk state, from the height left to
     * groundY divided by a tenth of targetDistance; it is 0 when the target is closer than 10.
     */
    int fallSpeed;

    /**
     * Copies the animation data and stats row into inherited fields, then derives combat values.
     * The stats indices read here are 0 for the health base, 2 for the missile flag, 3 for the
     * damage base, 4 speed, 5 defence, 10 mode, 11 actionFrame, 12 the level offset, 13 the boss
     * flag, 15 subType and 16 attackSound. The order matters: isBoss has to be settled before
     * maxHealth is computed, and health is copied only after the mode multipliers have been
     * applied.
     */
    public BossUnit(GameScene scene, SpriteAnimator animator, byte[][] sequences, Bitmap[] sparkFrames, byte type, byte[] statRow, int slot) {
        // Allocated before anything else so the loop at the end of the constructor has three slots
        // to fill with effects built from sparkFrames.
        debris = new SpriteEffect[3];
        stage = scene;
        frameTable = sequences;
        renderer = animator;
        cellCount = animator.cells.length;
        kind = type;
        slotIndex = slot;
        stats = statRow;
        // isBoss starts false and is raised below. stats[13] of 1 makes a boss only when gameMode
        // is 0, 1 or 3, so the same stats row gives a regular unit in modes 2 and 4. A value of 2
        // makes a boss in every mode, and any other value leaves the unit regular.
        isBoss = false;
        if (stats[13] == 1) {
            if (GameScene.gameMode == 0 || GameScene.gameMode == 3 || GameScene.gameMode == 1) {
                isBoss = true;
            }
        } else if (stats[13] == 2) {
            isBoss = true;
        }
        // Read back in the mode-1 hit frame of update, where this sound plays on a successful hit.
        attackSound = stats[16];
        // This uses integer division that truncates toward zero. stageId 23 with stats[12] 3 gives
        // 4. stageId 3 with stats[12] 10 gives -7 / 5 = -1, which lowers health and damage.
        int levelBonus = (stage.stageId - stats[12]) / 5;
        if (isBoss) {
            // Bosses ignore levelBonus for health. Only difficulty changes the base: stats[0]
            // = 2 gives 4000 before adjustment.
            maxHealth = stats[0] * 500 + 3000;
            // Difficulty 0 removes and difficulty 2 adds a 30 percent share of the base through
            // MMain.scaleValue, while difficulty 1 keeps it. The multiplier further down applies
            // difficulty a second time, so boss health responds to difficulty at both steps.
            if (stage.difficultyLevel == 0) {
                maxHealth -= MMain.scaleValue(maxHealth, 30, 100);
            } else if (stage.difficultyLevel == 2) {
                maxHealth += MMain.scaleValue(maxHealth, 30, 100);
            }
        } else {
            // Regular health is 30 per stats[0] point on a base of 100, so stats[0] = 4 gives 220
            // before the level and mode adjustments. Unlike boss health, this is scaled by
            // levelBonus.
            maxHealth = stats[0] * 30 + 100;
            maxHealth += MMain.scaleValue(maxHealth, levelBonus, 100);
        }
        // Damage is 5 per stats[3] point on a base of 5, so stats[3] = 3 gives 20 before
        // adjustments. This applies to bosses and regular units alike.
        baseDamage = stats[3]*5 + 5;
        // The damage bonus uses twice levelBonus and is scaled from the unmodified base.
        baseDamage += MMain.scaleValue(baseDamage, levelBonus * 2, 100);
        if (GameScene.gameMode == 2 || GameScene.gameMode == 4) {
            // Multiplying before dividing keeps the fraction. For example, difficulty 1 and
            // dungeonFloor 25 give (7 + 1 + 2) / 10, leaving the values unchanged. Difficulty 0
            // outside these modes gives 7/10, so 4000 becomes 2800.
            maxHealth = maxHealth * (7 + stage.difficultyLevel + stage.dungeonFloor / 10) / 10;
            baseDamage = baseDamage * (7 + stage.difficultyLevel + stage.dungeonFloor / 10) / 10;
        } else {
            // Outside modes 2 and 4, dungeonFloor plays no part, and difficulty 0, 1 and 2 give
            // factors of 7, 8 and 9 tenths. For example, maxHealth 220 at difficulty 2 becomes 220
            // * 9 / 10 = 198. For bosses this stacks with the 30 percent adjustment above.
            maxHealth = maxHealth * (7 + stage.difficultyLevel) / 10;
            baseDamage = baseDamage * (7 + stage.difficultyLevel) / 10;
        }
        // health starts full here, but startMove assigns it again before each entry, to half of
        // maxHealth for kind 48.
        health = maxHealth;
        mode = stats[10];
        subType = stats[15];
        defence = stats[5];
        speed = stats[4];
        // Move 43 keeps its fixed speed even in mode 5.
        if (mode == 5 && kind != 43) {
            speed += MMain.randomInt(3);
        }
        // hasMissiles is set from the sign of stats[2]: zero and above means missiles.
        hasMissiles = stats[2] >= 0;
        // actionFrame is the frame index at which update releases mode 1, 3, 6 and 7 attack
        // effects, and the stunRecover hold in the attack state is measured from it.
        actionFrame = stats[11];
        // bodyHeight comes from the animator's frame height. update also uses it to size the
        // horizontal and vertical spread of death bursts and the height of effects placed above
        // the unit.
        bodyHeight = animator.frameHeight;
        bodyWidth = animator.frameWidth;
        // Three debris effects are always built, matching the array of 3 allocated at the top.
        for (byte i = 0; i < 3; i++) {
            debris[i] = new SpriteEffect(sparkFrames);
        }
    }

    @Override
    public void reset() {
        // monstersKilled is counted before super.reset runs. Bosses set stage phase 3 with their own
        // music, while other units may drop an item.
        stage.monstersKilled++;
        super.reset();
        if (isBoss) {
            // Bosses choose a sound by kind. A kind with no branch here plays no sound but still
            // sets phase 3 below.
            if (kind == 42 || kind == 81) {
                GameScene.soundPlayer.playSoundAtStreamVolume(12, false);
            } else if (kind == 43 || kind == 48) {
                GameScene.soundPlayer.playSoundAtStreamVolume(38, false);
            } else if (kind == 45 || kind == 46 || kind == 47) {
                GameScene.soundPlayer.playSoundAtStreamVolume(39, false);
            } else if (kind == 44) {
                GameScene.soundPlayer.playSoundAtStreamVolume(13, false);
            }
            // Each boss reset sets phase 3. New attack choices in the idle and walk states are
            // taken only while stage.phase is 2, so after this call no remaining unit starts one
            // through those paths.
            stage.setPhase((byte) 3);
        } else {
            // Kind 50 leaves two kind-51 units at x + 40 and x + 20, and kind 76 leaves two
            // kind-49 units about 140 to 150 above it. These spawns come before the drop roll and
            // do not depend on it.
            if (kind == 50) {
                stage.spawnMonster((byte) 51, -1, getX() + 40, getY() + 5);
                stage.spawnMonster((byte) 51, -1, getX() + 20, getY() + 15);
            } else if (kind == 76) {
                stage.spawnMonster((byte) 49, -1, getX() + 40, getY() - 150);
                stage.spawnMonster((byte) 49, -1, getX(), getY() - 140);
            }
            // The same roll gates both the drop and the mode-1 sound below. A bound of 150 when
            // gameMode is 0, against 250 otherwise, makes low rolls more common there.
            int dropRoll = MMain.randomInt(GameScene.gameMode == 0 ? 150 : 250);
            // Mode 5 and mode 8 units never drop items. A roll under 5 drops a stage-dependent
            // item at this unit's x, a roll of 5 to 9 always drops item 4, and other rolls drop
            // nothing.
            if (mode != 5 && mode != 8) {
                if (dropRoll < 5) {
                    int item;
                    // The item tier rises with stageId. For example, stageId 17 with roll 3 gives 3
                    // % 3 = 0, and stageId 25 with roll 3 gives item 3.
                    if (stage.stageId < 4) {
                        // On stages below 4, an even roll gives item 0 and an odd roll gives item
                        // 4. Stages 4 to 8 give item 0 whatever the roll is.
                        item = dropRoll % 2 == 0 ? 0 : 4;
                    } else if (stage.stageId < 9) {
                        item = 0;
                    } else if (stage.stageId < 15) {
                        item = dropRoll % 2;
                    } else if (stage.stageId < 20) {
                        item = dropRoll % 3;
                    } else {
                        item = dropRoll % 4;
                    }
                    stage.dropItem(item, getX());
                } else if (dropRoll < 10) {
                    stage.dropItem(4, getX());
                }
            }
            // Mode-1 units play a kind-specific sound only when the same roll is under 50. Mode 5
            // always plays sound 23 and launches effect type 0 at the unit's position, whatever
            // the roll.
            if (mode == 1) {
                if (dropRoll < 50) {
                    if (kind == 51) {
                        GameScene.soundPlayer.playSoundEffect(36, MMain.volumeAtX(getX()));
                    } else if (kind == 52) {
                        GameScene.soundPlayer.playSoundEffect(37, MMain.volumeAtX(getX()));
                    } else {
                        GameScene.soundPlayer.playSoundEffect(12, MMain.volumeAtX(getX()));
                    }
                }
            } else if (mode == 5) {
                GameScene.soundPlayer.playSoundEffect(23, MMain.volumeAtX(getX()));
                stage.launchEffect(getX(), getY(), (byte) 0);
                if (kind == 78) {
                    // Only kind 78 adds a call through findTargetInRange here, with arguments 200
                    // and 100, type 3, and half its baseDamage.
                    stage.findTargetInRange(this, null, 200, 100, (byte) 3, baseDamage / 2);
                }
            }
            // sortUnits runs only on the regular path, after any spawns above. Bosses skip it.
            stage.sortUnits();
        }
        // A unit that dies while it is hitMonster is hidden so it is no longer treated as
        // visible.
        if (stage.hitMonster == this) {
            stage.hitMonster.setVisible(false);
        }
    }

    @Override
    public void startMove(int x, int y, byte type) {
        super.startMove(x, y, type);
        facingRight = false;
        specialUsed = false;
        // slotIndex % 3 staggers units that share the same stats. stats[6] = 1 with slotIndex 7
        // gives 100 + 1 * 2 = 102.
        minRange = stats[6] * 100 + slotIndex % 3 * 2;
        // stats[7] = 2 with slotIndex 7 gives 205. Move 55 always gets a window 50 wide past
        // minRange.
        maxRange = kind == 55 ? minRange + 50 : stats[7] * 100 + slotIndex % 3 * 5;
        // With stats[7] of 0 and a kind other than 55, maxRange is 0, 5 or 10 depending on
        // slotIndex % 3. This guard raises a result of exactly 0, or any negative value from a
        // negative stats[7], to 20 so that the range checks in update still have a window.
        if (maxRange <= 0) {
            maxRange = 20;
        }
        // Each branch picks a starting action: startWalk with 0 or 1, enterIdle, enterAttack,
        // enterHop or a direct actState. Kinds 36, 37, 52, 75, 77 and 79 also get a shield with
        // the given length.
        if (kind == 21) {
            facingRight = true;
            startWalk((byte) 0);
        } else if (kind == 36) {
            setShield(true, 300);
            startWalk((byte) 1);
        } else if (kind == 37) {
            setShield(true, 600);
            startWalk((byte) 1);
        } else if (kind == 38 || kind == 49 || kind == 50 || kind == 52 || kind == 53 ||
                kind == 43 || kind == 65 || kind == 66 || kind == 68 || kind == 72) {
            enterIdle();
            if (kind == 53) {
                // Kind 53 begins its idle at a frame taken from MMain.randomInt(5) instead of the
                // frame enterIdle leaves.
                frameIndex = MMain.randomInt(5);
            } else if (kind == 52) {
                setShield(true, 20);
            }
        } else if (kind == 51) {
            facingRight = true;
            // Kind 51 draws one random value r and uses it twice: attackDelay is 2 + r and speed
            // gains r / 2. So r = 2 gives attackDelay 4 and one extra speed. attackDelay then
            // counts down once per walk loop until the walk state sends it to idle.
            int r = MMain.randomInt(3);
            attackDelay = 2 + r;
            speed += r / 2;
            startWalk((byte) 0);
        } else if (kind == 55) {
            // Kind 55 is drawn translucent and gets a random facing. The walk direction follows
            // the facing, 0 when facing right and 1 otherwise; update later reverses this.
            renderer.setTranslucent(true);
            facingRight = MMain.randomInt(5) % 2 == 0;
            startWalk(facingRight ? (byte) 0 : (byte) 1);
        } else if (kind == 56) {
            // Kind 56 is put straight into actState 4 without an enter call. update's actState 4
            // branch restarts it at frame 0 at the end of each loop.
            actState = 4;
        } else if (kind == 70 || kind == 73 || kind == 74 || kind == 75 || kind == 76 || kind == 79) {
            facingRight = MMain.randomInt(5) % 2 == 0;
            startWalk(facingRight ? (byte) 0 : (byte) 1);
            if (kind == 75 || kind == 79) {
                setShield(true, 20);
            }
        } else if (kind == 77) {
            facingRight = MMain.randomInt(5) % 2 == 0;
            enterAttack();
            setShield(true, 30);
        } else if (kind == 78) {
            // Kind 78 opens with a hop and a sound whose volume comes from
            // MMain.volumeAtX(getX()), as for every positional sound in this class.
            enterHop();
            GameScene.soundPlayer.playSoundEffect(26, MMain.volumeAtX(getX()));
        } else {
            // Kind 80 gets attackDelay 5 and then falls through to the general boss or regular
            // opening below.
            if (kind == 80) {
                attackDelay = 5;
            }
            // Bosses other than kind 42 start idle, so their first decision is made by the idle
            // branch of update. Kind 42 and every regular unit reaching this branch walk with 1.
            if (isBoss) {
                if (kind == 42) {
                    startWalk((byte) 1);
                } else {
                    enterIdle();
                }
            } else {
                startWalk((byte) 1);
            }
        }
        // swayPhase is static, so the most recent startMove of any monster sets it for all of them.
        // For a non-negative sum it lands on 20, 25, 30, 35 or 40.
        swayPhase = 20 + ((stage.frame + slotIndex) % 5) * 5;
        // Kind 48 starts at half health and clears healCount and bonusCount, so its heals in
        // update count from zero for this entry. Every other kind starts at maxHealth.
        if (kind == 48) {
            health = maxHealth / 2;
            healCount = bonusCount = 0;
        } else {
            health = maxHealth;
        }
    }

    /**
     * Draws a bar 3 high above the unit, 10 above the top of its frame: a black full-width
     * background, then a red fill whose width comes from MMain.scaleValue(width, health,
     * maxHealth).
     */
    public void drawHpBar(Canvas g) {
        int width = isBoss ? 50 : 30;
        // The red fill is scaled by health / maxHealth over a bar 50 wide for bosses and 30
        // otherwise. The bar is centred on getX() and drawn 10 above the frame top.
        int offset = MMain.scaleValue(width, health, maxHealth);
        if (width > 0) {
            // The black rectangle is drawn first because both rectangles share the same origin.
            // Drawing it second would cover the red fill.
            Painter.fillRect(g, getX() - width / 2, getY() - renderer.frameHeight - 10, width, 3, Color.BLACK);
            Painter.fillRectColor(g, getX() - width / 2, getY() - renderer.frameHeight - 10, offset, 3, Color.RED);
        }
    }

    /**
     * Recomputed near the start of each normal update from the current frameTable sequence and
     * read by every state branch. It is true when frameIndex equals the sequence length minus 2,
     * so a sequence of 10 entries ends its loop at frameIndex 8.
     */
    boolean atLastFrame;

    @Override
    public void update() {
        int j;
        // While deathTicks is positive, normal logic is skipped. deathTicks counts up each tick,
        // and bursts fire on multiples of 5. At 51 the unit is reset, which gives ten bursts when
        // deathTicks starts at 1.
        if (deathTicks > 0) {
            deathTicks++;
            if (deathTicks > 50) {
                reset();
            } else if (deathTicks % 5 == 0) {
                spawnDebris(3);
                j = MMain.randomInt(5);
                // Each burst picks a random step j for x. The effects spread from a third of
                // bodyHeight before getX() in fifths of bodyHeight, and y steps with
                // GameView.stateTicks % 5. With bodyHeight 100 and j = 2, x is getX() - 33 + 40 =
                // getX() + 7. The horizontal spread uses bodyHeight, not bodyWidth.
                stage.activeEffect.launchTyped(getX() - bodyHeight / 3 + (bodyHeight / 5) * j, getY() + bodyHeight / 5 - (GameView.stateTicks % 5) * (bodyHeight / 5), (byte) 0);
                // Each burst also drops item 4 near the unit, offset by the same j in eighths of
                // bodyHeight. A full sequence that starts at deathTicks 1 therefore drops ten of
                // them.
                stage.dropItem(4, getX() - bodyHeight / 4 + j * (bodyHeight / 8));
            }
        } else {
            // super.update runs before the stun and freeze check, so a stunned or frozen unit
            // still gets it but none of the state logic below.
            super.update();
            if (!isStunned && !isFrozen) {
                int n;
                // The bounds check keeps an actState with no row in frameTable from indexing past
                // the array. Such a state leaves atLastFrame at its previous value.
                if (actState < frameTable.length) {
                    atLastFrame = frameTable[actState].length - 2 == frameIndex;
                }
                // Idle decisions are made once per loop of the idle animation, when atLastFrame is
                // true. The kind 68 spawn check after that block runs on every idle tick.
                if (actState == 0) {
                    if (atLastFrame) {
                        // n widens only the far end of the search. Kinds 51 and 52 add a quarter
                        // of playWidth, kind 42 a fifth, and kinds 45 and 46 a fixed 400. With
                        // playWidth 800 and maxRange 205, kind 51 searches up to 405.
                        if (kind == 52) {
                            n = GameView.playWidth / 4;
                        } else if (kind == 51) {
                            n = GameView.playWidth / 4;
                        } else if (kind == 42) {
                            n = GameView.playWidth / 5;
                        } else if (kind == 45 || kind == 46) {
                            n = 400;
                        } else {
                            n = 0;
                        }
                        // Kind 75 uses findNearestDistance, which also takes specialUsed. Every
                        // other kind uses findTargetDistance with the byte 1 and its own kind.
                        if (kind == 75) {
                            targetDistance = stage.findNearestDistance(specialUsed, getX(), minRange, maxRange + n);
                        } else {
                            targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange + n);
                        }
                        // Mode 6 acts only on stage.hitMonster. When it is visible, has a smaller
                        // x than this unit, lies within maxRange and is below full health, this
                        // unit attacks, and its attack heals that unit. When it is farther than
                        // maxRange, this unit walks with 1 while it is more than maxRange - 100
                        // past playerCastleX. With no visible hitMonster, it idles.
                        if (mode == 6) {
                            if (stage.hitMonster != null && stage.hitMonster.visible) {
                                if (stage.hitMonster.getX() < getX()) {
                                    if (getX() - stage.hitMonster.getX() < maxRange) {
                                        if (stage.hitMonster.health < stage.hitMonster.maxHealth) {
                                            enterAttack();
                                        }
                                    } else if (getX() > stage.playerCastleX + maxRange - 100) {
                                        startWalk((byte) 1);
                                    }
                                }
                            } else {
                                enterIdle();
                            }
                        } else if (kind == 77) {
                            enterAttack();
                        } else if (targetDistance > minRange) {
                            if (stage.phase == 2) {
                                // One roll j is shared by several kinds below. Kind 44 takes a
                                // special on j < 2, kind 48 on j < 4 when it does not heal, kind
                                // 81 on j < 3 and kind 82 on j < 4.
                                j = MMain.randomInt(10);
                                if (mode == 2) {
                                    enterIdle();
                                } else if (mode == 5) {
                                    if (kind == 58) {
                                        enterAttack();
                                    } else {
                                        startWalk((byte) 1);
                                    }
                                } else if (kind == 42 || kind == 51 || kind == 52 || kind == 45 || kind == 46) {
                                    // Kinds 42, 45, 46, 51 and 52 attack at once when within
                                    // maxRange of playerCastleX. Farther out, they attack only if
                                    // a second search with a far edge of 20 still returns minRange
                                    // or more; otherwise they walk with 1.
                                    if (getX() <= stage.playerCastleX + maxRange) {
                                        enterAttack();
                                    } else if (stage.findTargetDistance(getX(), (byte) 1, kind, minRange, 20) >= minRange) {
                                        enterAttack();
                                    } else {
                                        startWalk((byte) 1);
                                    }
                                } else if (kind == 44) {
                                    if (j < 2) {
                                        enterSpecial();
                                    } else {
                                        enterAttack();
                                    }
                                } else if (kind == 47) {
                                    // Kind 47 flips a coin for its special. Otherwise it searches
                                    // from 0 to 100 and attacks only on a positive distance, so
                                    // with nothing that close it stays idle for another loop.
                                    if (MMain.randomInt(2) == 0) {
                                        enterSpecial();
                                    } else {
                                        targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, 0, 100);
                                        if (targetDistance > 0) {
                                            enterAttack();
                                        }
                                    }
                                } else if (kind == 48) {
                                    // Move 48 may enter actState 4, where it heals each tick, at
                                    // most 3 times from this branch while below a fifth of max
                                    // health. The special state below allows up to 5 on the same
                                    // shared healCount.
                                    if (healCount < 3 && health < maxHealth / 5) {
                                        actState = 4;
                                        healCount++;
                                        GameScene.soundPlayer.playSoundEffect(39, MMain.volumeAtX(getX()));
                                    } else if (j < 4) {
                                        // The special is announced with sound 46 for kind 48, here
                                        // and in the close-range branch further down.
                                        GameScene.soundPlayer.playSoundEffect(46, MMain.volumeAtX(getX()));
                                        enterSpecial();
                                    } else {
                                        enterAttack();
                                        // This is assigned after enterAttack, so the attack
                                        // animation starts healCount frames in, one frame later
                                        // for each heal used.
                                        frameIndex = healCount;
                                    }
                                } else if (kind == 81) {
                                    if (j < 3) {
                                        enterSpecial();
                                    } else {
                                        enterAttack();
                                    }
                                } else if (kind == 82) {
                                    // Kind 82 follows kind 48's attack branch, assigning
                                    // frameIndex from healCount, but it has no heal step here.
                                    if (j < 4) {
                                        enterSpecial();
                                    } else {
                                        enterAttack();
                                        frameIndex = healCount;
                                    }
                                } else if (kind == 63 || kind == 64) {
                                    // Kinds 63 and 64 use a fresh roll instead of j, taking the
                                    // special with sound 38 when it is under 4.
                                    if (MMain.randomInt(10) < 4) {
                                        GameScene.soundPlayer.playSoundEffect(38, MMain.volumeAtX(getX()));
                                        enterSpecial();
                                    } else {
                                        enterAttack();
                                    }
                                } else if (kind == 65 || kind == 66) {
                                    enterAttack();
                                } else if (kind == 67) {
                                    // n starts at 3 and rises as health falls: 5 below 70%, 7
                                    // below half, 10 below a third. A special happens only on a roll
                                    // under 3. With maxHealth 1000 and health 400, n is 7.
                                    n = 3;
                                    if (health < maxHealth / 3) {
                                        n = 10;
                                    } else if (health < maxHealth / 2) {
                                        n = 7;
                                    } else if (health < maxHealth * 7 / 10) {
                                        n = 5;
                                    }
                                    if (MMain.randomInt(n) < 3) {
                                        enterSpecial();
                                    } else {
                                        enterAttack();
                                    }
                                } else if (kind == 76) {
                                    // Kind 76 keeps walking with 1 while on side 0 and attacks
                                    // once its side is 1.
                                    if (side == 0) {
                                        startWalk((byte) 1);
                                    } else {
                                        enterAttack();
                                    }
                                } else if (kind == 70 || kind == 73 || kind == 74 || kind == 75 || kind == 79 || kind == 83) {
                                    // On side 1 these kinds attack directly. On side 0 they search
                                    // again with both bounds set to -maxRange and attack only at
                                    // minRange or more. Any other side value does nothing.
                                    if (side == 1) {
                                        enterAttack();
                                    } else if (side == 0) {
                                        targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, -maxRange, -maxRange);
                                        if (targetDistance >= minRange) {
                                            enterAttack();
                                        }
                                    }
                                } else {
                                    enterAttack();
                                }
                            }
                        } else { // targetDistance <= minRange
                            // With no target beyond minRange, bosses choose by kind while most
                            // regular units walk with 1. Bosses of kinds without a branch here
                            // stay idle for another loop.
                            if (isBoss) {
                                if (kind == 43 || kind == 45 || kind == 46) {
                                    enterIdle();
                                } else if (kind == 42) {
                                    startWalk((byte) 1);
                                } else if (kind == 81 || kind == 82) {
                                    // Kinds 81 and 82 stay idle through the first 120
                                    // battleSeconds and start walking after that.
                                    if (stage.battleSeconds > 120) {
                                        startWalk((byte) 1);
                                    } else {
                                        enterIdle();
                                    }
                                } else if (kind == 44) {
                                    // Kind 44 searches out to GameView.identity(350). A find
                                    // beyond minRange gives a special on j < 3. Otherwise a
                                    // special fires only when frameCounter % 2000 is 1991 to 1998,
                                    // which is 8 ticks in every 2000.
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, GameView.identity(350));
                                    j = MMain.randomInt(10);
                                    if (targetDistance > minRange) {
                                        if (j < 3) {
                                            enterSpecial();
                                        }
                                    } else if (1990 < frameCounter % 2000 && (frameCounter % 2000) < 1999) {
                                        enterSpecial();
                                    }
                                } else if (kind == 48) {
                                    // Kind 48 searches out to 700. A find gives a special on j < 6
                                    // or a walk on j == 9. Without one, frameCounter % 2000 from
                                    // 1991 to 1999 (9 ticks, since this test uses <=) allows a
                                    // heal below a fifth of health. Otherwise the 291 to 299
                                    // window of every 300 gives a special on j == 0 or sound 25 on
                                    // j == 1. The 2000 window is tested first and wins when both
                                    // match.
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, 700);
                                    j = MMain.randomInt(10);
                                    if (targetDistance > minRange) {
                                        if (j < 6) {
                                            GameScene.soundPlayer.playSoundEffect(46, MMain.volumeAtX(getX()));
                                            enterSpecial();
                                        } else if (j == 9) {
                                            startWalk((byte) 1);
                                        }
                                    } else if (1990 < frameCounter % 2000 && (frameCounter % 2000) <= 1999) {
                                        if (healCount < 3 && health < maxHealth / 5) {
                                            actState = 4;
                                            healCount++;
                                            GameScene.soundPlayer.playSoundEffect(39, MMain.volumeAtX(getX()));
                                        }
                                    } else if (290 < (frameCounter % 300) && (frameCounter % 300) <= 299) {
                                        if (j == 0) {
                                            enterSpecial();
                                        } else if (j == 1) {
                                            GameScene.soundPlayer.playSoundEffect(25, MMain.volumeAtX(getX()));
                                        }
                                    }
                                } else if (kind == 82) {
                                    // Kind 82 searches out to 900. Its heal test folds the time
                                    // window and the health check into one condition, so an
                                    // in-window tick with health at a fifth or more does nothing.
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, 900);
                                    j = MMain.randomInt(10);
                                    if (targetDistance > minRange) {
                                        if (j < 6) {
                                            enterSpecial();
                                        }
                                    } else if (1990 < frameCounter % 2000 && (frameCounter % 2000) <= 1999 && healCount < 3 && health < maxHealth / 5) {
                                        actState = 4;
                                        healCount++;
                                        GameScene.soundPlayer.playSoundEffect(39, MMain.volumeAtX(getX()));
                                    }
                                } else if (kind == 47) {
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, 0, 100);
                                    if (targetDistance > 0) {
                                        enterAttack();
                                    }
                                } else if (kind == 63 || kind == 64) {
                                    // Kinds 63 and 64 search out to 800 and take a special with
                                    // sound 38 on a find. Without a find, kind 63 stays idle until
                                    // frameCounter passes 5000 and then starts walking.
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, 800);
                                    if (targetDistance > minRange) {
                                        GameScene.soundPlayer.playSoundEffect(38, MMain.volumeAtX(getX()));
                                        enterSpecial();
                                    } else if (kind == 63) {
                                        if (frameCounter > 5000) {
                                            GameScene.soundPlayer.playSoundEffect(39, MMain.volumeAtX(getX()));
                                            startWalk((byte) 1);
                                        }
                                    } else if (kind == 64) {
                                        // A special is possible for 39 ticks (361 to 399) in every
                                        // 400. At other times, move 64 attacks.
                                        if (360 < frameCounter % 400 && frameCounter % 400 <= 399) {
                                            GameScene.soundPlayer.playSoundEffect(39, MMain.volumeAtX(getX()));
                                            enterSpecial();
                                        } else {
                                            enterIdle();
                                        }
                                    }
                                } else if (kind == 67) {
                                    // Kind 67 attacks only when MMain.randomInt(10) returns 0 and
                                    // otherwise stays idle for another loop.
                                    if (MMain.randomInt(10) == 0) {
                                        enterAttack();
                                    }
                                } else if (kind == 68) {
                                    // Kind 68 calls GameScene.setKingHelp(18) on every idle loop
                                    // that reaches this branch, then walks with 1.
                                    GameScene.setKingHelp(18);
                                    startWalk((byte) 1);
                                } else if (kind == 69) {
                                    // Kind 69 takes a special with sound 38 only when a target
                                    // lies beyond minRange within GameView.identity(700);
                                    // otherwise it stays idle.
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, GameView.identity(700));
                                    if (targetDistance > minRange) {
                                        GameScene.soundPlayer.playSoundEffect(38, MMain.volumeAtX(getX()));
                                        enterSpecial();
                                    }
                                }
                            } else if (kind == 38 || kind == 72) {
                                enterIdle();
                            } else if (kind == 55) {
                                // Kind 55 walks with 1 when facing right and 0 otherwise, the
                                // opposite of the direction startMove chose for the same facing.
                                startWalk(facingRight ? (byte) 1 : (byte) 0);
                            } else if (kind == 29) {
                                // Kind 29 walks only while its renderer is not hidden. The walk
                                // state hides it when something comes close, so once hidden it
                                // stays idle here.
                                if (!renderer.hidden) {
                                    startWalk((byte) 1);
                                }
                            } else if (kind == 51) {
                                startWalk((byte) 1);
                            } else if (kind == 76) {
                                // Kind 76 moves on a roll under 2 of 10, with a direction taken
                                // from its side; otherwise it stays idle.
                                if (MMain.randomInt(10) < 2) {
                                    if (side == 0) {
                                        startWalk((byte) 1);
                                    } else {
                                        startWalk((byte) 0);
                                    }
                                }
                            } else if (kind == 70 || kind == 73 || kind == 74 || kind == 79 || kind == 83) {
                                if (side == 0) {
                                    startWalk((byte) 1);
                                } else {
                                    startWalk((byte) 0);
                                }
                            } else if (kind == 75) {
                                // Once specialUsed is set, kind 75 walks 0 when its x is at most
                                // playerCastleX and 1 otherwise.
                                if (specialUsed) {
                                    if (getX() <= stage.playerCastleX) {
                                        startWalk((byte) 0);
                                    } else {
                                        startWalk((byte) 1);
                                    }
                                } else {
                                    targetDistance = stage.findNearestDistance(specialUsed, getX(), minRange, 400);
                                    if (targetDistance >= minRange) {
                                        // The special-ready idle keeps move 75 within 200 of
                                        // playerCastleX. It walks on when farther out and a
                                        // target is in range.
                                        if (getX() > stage.playerCastleX + 200) {
                                            startWalk((byte) 1);
                                        }
                                    } else if (MMain.randomInt(10) < 2) {
                                        if (getX() < stage.playerCastleX + 200) {
                                            startWalk((byte) 0);
                                        } else {
                                            startWalk(facingRight ? (byte) 1 : (byte) 0);
                                        }
                                    }
                                }
                            } else if (kind != 49 && kind != 50 && kind != 51 && kind != 52 &&
                                    kind != 53 && kind != 56 && kind != 65 && kind != 66) {
                                startWalk((byte) 1);
                            }
                        }
                        // This runs after every choice above, so whichever state was entered
                        // starts at frame 0, including the branches that assigned frameIndex
                        // themselves.
                        frameIndex = 0;
                    }
                    // Below two thirds of max health, move 68 drops two effects every 150 ticks. n
                    // spaces them: getX() 1300 with playerCastleX 0 gives n = 200, so the first
                    // lands at 1000 minus a multiple of 200. n is negative when getX() is less than
                    // 300 past playerCastleX.
                    if (kind == 68 && health < maxHealth * 2 / 3 && frameCounter % 150 == 0) {
                        n = (getX() - stage.playerCastleX - 300) / 5;
                        j = getX() - 300 - MMain.randomInt(5) * n;
                        stage.spawnMonster((byte) 77, 6, j, getY());
                        stage.fireRing(j, GameConstants.groundY, (byte) 7, 1.0f);
                        j = getX() - 400 - n * MMain.randomInt(5);
                        stage.spawnMonster((byte) 77, 6, j, getY());
                        stage.fireRing(j, GameConstants.groundY, (byte) 7, 1.0f);
                    }
                } else if (actState == 1) { // walk
                    // Walking splits by side. On side 0, most kinds check whether to turn back or
                    // fire; on side 1, they look for targets, and mode 0 and kinds 36, 37 and 80
                    // turn at the castles.
                    if (side == 0) {
                        if (mode == 0) {
                            // In a mode-0 patrol the unit turns at enemyCastleX + 270 on the way out
                            // and at enemyCastleX + 30 on the way back. Each return adds enemyMinerIncome to
                            // enemyBudget.
                            if (getX() >= stage.enemyCastleX + 30 + 240) {
                                setSide((byte) 1);
                            }
                        } else if (kind == 51) {
                            // Kind 51 stops walking once attackDelay reaches 0. attackDelay drops
                            // once per walk loop at the end of this state.
                            if (attackDelay <= 0) {
                                enterIdle();
                            }
                        } else if (kind == 42 || kind == 81) {
                            // Kinds 42 and 81 idle and switch to side 1 either near screenWidth *
                            // 2 - GameView.identity(100) or when attackDelay runs out. Both
                            // conditions lead to the same two calls.
                            if (getX() >= MMain.screenWidth * 2 - GameView.identity(100)) {
                                enterIdle();
                                setSide((byte) 1);
                            } else if (attackDelay <= 0) {
                                enterIdle();
                                setSide((byte) 1);
                            }
                        } else if (kind == 36 || kind == 37) {
                            // Kinds 36 and 37 turn to side 1 at enemyCastleX. Before that, kind 36
                            // fires when a target is found and any of missile slots 0 to 2 is
                            // free, while kind 37 needs slot 0 to be free.
                            if (getX() >= stage.enemyCastleX) {
                                setSide((byte) 1);
                            } else {
                                if (kind == 36) {
                                    if (stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange) >= minRange) {
                                        // Only the first free missile matters. break keeps
                                        // enterAttack to a single call even when several are
                                        // free.
                                        for (int i = 0; i < 3; i++) {
                                            if (!missiles[i].active) {
                                                enterAttack();
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    if (stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange) >= minRange && !missiles[0].active) {
                                        enterAttack();
                                    }
                                }
                            }
                        } else if (kind == 80) {
                            // Kind 80 turns and fires like kind 36. It also fires without a target
                            // while between playerCastleX + 400 and enemyCastleX - 900, once
                            // attackDelay has run out.
                            if (getX() >= stage.enemyCastleX) {
                                setSide((byte) 1);
                            } else if (stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange) >= minRange) {
                                for (int i = 0; i < 3; i++) {
                                    if (!missiles[i].active) {
                                        enterAttack();
                                        break;
                                    }
                                }
                            } else if (stage.playerCastleX + 400 < getX() && getX() < stage.enemyCastleX - 900) {
                                if (attackDelay <= 0) {
                                    for (int i = 0; i < 3; i++) {
                                        if (!missiles[i].active) {
                                            enterAttack();
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (kind == 49 || kind == 55 || kind == 65 || kind == 66) {
                            // Kinds 49, 55, 65 and 66 only react when past enemyCastleX, and
                            // startWalk(1) is then called again on each tick they remain there.
                            if (getX() > stage.enemyCastleX) {
                                startWalk((byte) 1);
                            }
                        } else if (kind == 70 || kind == 73 || kind == 74 || kind == 75 ||
                                kind == 76 || kind == 79 || kind == 83) {
                            // Same negative-window search as in the idle branch; a result of
                            // minRange or more starts an attack while still walking.
                            targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, -maxRange, -maxRange);
                            if (targetDistance >= minRange) {
                                enterAttack();
                            }
                        }
                    } else if (side == 1) {
                        if (mode == 0) {
                            if (getX() <= stage.enemyCastleX + 30) {
                                stage.enemyBudget += stage.enemyMinerIncome;
                                setSide((byte) 0);
                            }
                        } else if (mode == 6) {
                            // Mode 6 uses the same hitMonster test as the idle branch but has no
                            // walking fallback, so without a hurt target in reach it keeps
                            // walking.
                            if (stage.hitMonster != null && stage.hitMonster.visible && 
                            		stage.hitMonster.getX() <= getX() && getX() - stage.hitMonster.getX() < maxRange && stage.hitMonster.health < stage.hitMonster.maxHealth) {
                                enterAttack();
                            }
                        } else if (mode == 7) {
                            // Mode 7 waits for attackDelay to reach 0. Kind 72 then attacks when a
                            // target is in the window, and other mode-7 kinds go idle.
                            if (attackDelay <= 0) {
                                if (kind == 72) {
                                    targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                                    if (targetDistance >= minRange) {
                                        enterAttack();
                                    }
                                } else {
                                    enterIdle();
                                }
                            }
                        } else if (kind == 36 || kind == 37 || kind == 80) {
                            // Kinds 36, 37 and 80 turn to side 0 at playerCastleX. Kinds 36 and 80
                            // check every 30 ticks and fire when their x is at most hitMonsterX
                            // and a slot from 0 to 2 is free. Kind 37 needs a target and a free
                            // slot 0.
                            if (getX() <= stage.playerCastleX) {
                                setSide((byte) 0);
                            } else if (kind == 36 || kind == 80) {
                                if (frameCounter % 30 == 0) {
                                    if (getX() <= stage.hitMonsterX) {
                                        for (int i = 0; i < 3; i++) {
                                            if (!missiles[i].active) {
                                                enterAttack();
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange) >= minRange && !missiles[0].active) {
                                enterAttack();
                            }
                        } else if (kind == 75) {
                            targetDistance = stage.findNearestDistance(specialUsed, getX(), minRange, maxRange);
                            if (targetDistance >= minRange) {
                                enterAttack();
                            }
                        } else if (kind == 78) {
                            // Kind 78 removes itself through reset as soon as findTargetInRange,
                            // called with half its baseDamage, returns anything other than -1.
                            if (stage.findTargetInRange(this, null, 20, 100, (byte) 1, baseDamage / 2) != -1) {
                                reset();
                            }
                        } else {
                            // Kinds 51 and 52 search with a far edge of 20 instead of maxRange, so
                            // on side 1 they react only to something very close.
                            if (kind != 51 && kind != 52) {
                                targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                            } else {
                                targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, 20);
                            }
                            if (targetDistance >= minRange) {
                                if (stage.phase == 2) {
                                    if (mode == 2) {
                                        enterIdle();
                                    } else {
                                        enterAttack();
                                        if (kind == 49) {
                                            if (targetDistance < 10) {
                                                fallSpeed = 0;
                                            } else {
                                                // targetDistance / 10 is 0 for distances under 10,
                                                // so the check above keeps this division from
                                                // dividing by zero. Example: groundY - y = 200 and
                                                // targetDistance 100 give a fall speed of 200 / 10 =
                                                // 20.
                                                fallSpeed = (GameConstants.groundY - getY()) / (targetDistance / 10);
                                            }
                                        }
                                    }
                                }
                            } else if (kind == 68) {
                                // Kind 68 on side 1 without a target in the window goes idle when
                                // something lies within 0 to 50.
                                targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, 0, 50);
                                if (targetDistance >= 0) {
                                    enterIdle();
                                }
                            } else if (getX() + stage.cameraOffset < GameView.playLeft - 100) {
                                if (kind == 55) {
                                    startWalk((byte) 0);
                                } else {
                                    reset();
                                }
                            }
                            // Kind 29 idles and hides its renderer when findTargetInRange, called
                            // with type 5 and no damage, reports a hit.
                            if (kind == 29 && stage.findTargetInRange(this, null, 0, 50, (byte) 5, 0) != -1) {
                                enterIdle();
                                renderer.setHidden(true);
                            }
                        }
                    }
                    if (atLastFrame) {
                        frameIndex = 0;
                        // attackDelay drops once per completed walk cycle, not once per tick. A
                        // delay of 3 therefore means three full walk loops before enterIdle.
                        attackDelay--;
                        // At each loop end, these kinds walk with 1 again near screenWidth * 2 -
                        // GameView.identity(100), and otherwise idle once attackDelay is spent.
                        if (kind == 44 || kind == 70 || kind == 73 || kind == 74 ||
                                kind == 75 || kind == 76 || kind == 79 || kind == 83) {
                            if (getX() >= MMain.screenWidth * 2 - GameView.identity(100)) {
                                startWalk((byte) 1);
                            } else if (attackDelay <= 0) {
                                enterIdle();
                            }
                        } else if (kind == 55) {
                            // Kind 55 reverses its facing-based walk each time attackDelay is
                            // spent, using the same rule as the idle branch.
                            if (attackDelay <= 0) {
                                startWalk(facingRight ? (byte) 1 : (byte) 0);
                            }
                        }
                    } else {
                        // The walk sound plays once per cycle, on frame 1, and only for bosses
                        // other than move 68.
                        if (frameIndex == 1 && isBoss && kind != 68) {
                            GameScene.soundPlayer.playSoundEffect(58, MMain.volumeAtX(getX()));
                        }
                    }
                } else if (actState == 2) { // attack
                    // When the attack animation ends, the unit moves on by mode or kind. Before
                    // that, hits and missiles are released on actionFrame, and kinds 49, 50, 65
                    // and 66 run their contact checks on every tick of the state.
                    if (atLastFrame) {
                        if (mode == 7) {
                            if (kind == 72) {
                                if (health < maxHealth) {
                                    startWalk((byte) 1);
                                } else {
                                    enterIdle();
                                }
                            } else {
                                startWalk((byte) 1);
                            }
                        } else if (mode == 4) {
                            // In mode 4, kinds 36 and 80 spawn into the first free slot from 0 to
                            // 2 at the end of the attack. Kind 37 spawns slot 0 at
                            // GameView.playTop and launches effects[2]. startWalk(side) then
                            // resumes walking in the direction matching the current side.
                            if ((kind == 36) || (kind == 80)) {
                                for (int i = 0; i < 3; i++) {
                                    if (!missiles[i].active) {
                                        missiles[i].spawn(getX(), getY(), true);
                                        break;
                                    }
                                }
                            } else if ((kind == 37)) {
                                missiles[0].spawn(getX(), GameView.playTop, true);
                                effects[2].launchTyped(getX(), getY(), (byte) 1);
                            }
                            startWalk(side);
                        } else if (kind == 49 || kind == 52 || kind == 65 || kind == 66) {
                            frameIndex = 0;
                        } else if (kind == 71) {
                            // Kind 71 deals savedDamage once with findTargetInRange and then
                            // removes itself.
                            stage.findTargetInRange(this, null, 50, 50, (byte) 1, savedDamage);
                            reset();
                        } else if (kind == 77) {
                            // Kind 77 goes idle on a roll under 2 of 5 and otherwise stays in its
                            // attack loop.
                            if (MMain.randomInt(5) < 2) {
                                enterIdle();
                            }
                        } else if (kind == 56) {
                            // Kind 56 goes idle when a target lies beyond minRange and otherwise
                            // walks with 1.
                            targetDistance = stage.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                            if (targetDistance > minRange) {
                                enterIdle();
                            } else {
                                startWalk((byte) 1);
                            }
                        } else {
                            enterIdle();
                        }
                    } else {
                        // While stunRecover lasts, the attack is held one frame before the hit
                        // frame: each tick steps frameIndex back from actionFrame - 2 and spends one
                        // point, so the hit frame comes that many ticks later.
                        if (stunRecover > 0 && frameIndex == actionFrame - 2) {
                            frameIndex--;
                            stunRecover--;
                        }
                        if (mode == 3) {
                            if (frameIndex == actionFrame) {
                                if (kind == 81) {
                                    // Kind 81 fires from slot 3 upward here, because its special
                                    // uses slots 0 and 1.
                                    for (int i = 3; i < missileCount; i++) {
                                        if (!missiles[i].active) {
                                            missiles[i].spawn(getX(), getY(), facingRight);
                                            break;
                                        }
                                    }
                                } else if (kind == 82) {
                                    if (!missiles[0].active) {
                                        // Move 82 aims slot 0 with the current targetDistance
                                        // before spawning it.
                                        missiles[0].adjustSpeed(150, targetDistance);
                                        missiles[0].spawn(getX(), getY(), facingRight);
                                    }
                                } else {
                                    for (int i = 0; i < missileCount; i++) {
                                        if (!missiles[i].active) {
                                            // Missile types 3, 11, 1 and 5 do not break the loop,
                                            // so every free slot of those kinds fires in the same
                                            // tick. Any other kind fires once and stops the loop.
                                            if ((missiles[i].actionType == 3) || (missiles[i].actionType == 11)) {
                                                j = kind == 67 ? 300 : 160;
                                                // They are fanned out leftward and spawned above
                                                // the screen. With j = 160, slot 2 starts at getX()
                                                // - 220 and at a height of minus a multiple of 120.
                                                missiles[i].spawn(getX() + 100 - j * i, -MMain.randomInt(5) * 120, facingRight);
                                            } else if (missiles[i].actionType == 1) {
                                                // Type-1 missiles get a total time of targetDistance
                                                // + GameView.identity(30) before spawning at the
                                                // unit.
                                                missiles[i].setTotalTime(targetDistance + GameView.identity(30));
                                                missiles[i].spawn(getX(), getY(), facingRight);
                                            } else if (missiles[i].actionType == 5) {
                                                // Type-5 missiles start at getX() - targetDistance,
                                                // 200 above groundY.
                                                missiles[i].spawn(getX() - targetDistance, GameConstants.groundY - 200, facingRight);
                                            } else {
                                                missiles[i].spawn(getX(), getY(), facingRight);
                                                // Type 14 adjusts speed after spawning, while kind
                                                // 82 above adjusts slot 0 before spawning it.
                                                if (missiles[i].actionType == 14) {
                                                    missiles[i].adjustSpeed(50, targetDistance);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (mode == 6) {
                            // Every frame after the hit frame repeats the heal, so hitMonster
                            // gains baseDamage once per tick until the sequence ends.
                            if (frameIndex > actionFrame) {
                                stage.findTargetInRange(this, null, maxRange, 100, (byte) 1, savedDamage);
                                if (stage.hitMonster != null) {
                                    stage.hitMonster.heal(baseDamage);
                                    // effects[2] is relaunched over hitMonster only when it is not
                                    // already alive, so the repeated heal ticks do not restart it.
                                    if (!effects[2].alive) {
                                        effects[2].launchTyped(stage.hitMonster.getX(), stage.hitMonster.getY() - stage.hitMonster.bodyHeight - 50, (byte) 1);
                                    }
                                }
                            } else if (frameIndex == actionFrame) {
                                // On the hit frame itself, the effect appears over this unit.
                                // Healing begins on the next frame.
                                effects[2].launch(getX(), getY() - bodyHeight - 50);
                            }
                        } else if (mode == 1) {
                            if (frameIndex == actionFrame) { // attack frame
                                // Kinds 42 to 48, 63 and 64 hit with type 3 over
                                // GameView.identity(n), shake the screen with setVib and play
                                // attackSound whether or not anything is hit. n is 0 for kind 43,
                                // 100 for kinds 42, 44 and 48, and 200 for the rest.
                                if ((42 <= kind && kind <= 48) || kind == 63 || kind == 64) {
                                    if (kind == 43) {
                                        n = 0;
                                    } else if (kind == 42 || kind == 44 || kind == 48) {
                                        n = 100;
                                    } else {
                                        n = 200;
                                    }
                                    stage.findTargetInRange(this, null, GameView.identity(n), 100, (byte) 3, savedDamage);
                                    stage.setVib((byte) 3);
                                    GameScene.soundPlayer.playSoundEffect(attackSound, MMain.volumeAtX(getX()));
                                    if (kind == 46) {
                                        // Kind 46 also fires a volley from every free slot when
                                        // frameCounter % range lies strictly between range - 100
                                        // and range - 50, which is 49 values per period. The
                                        // period shrinks from 1000 to 700, 500 and 300 as health
                                        // falls. This is only tested on the hit frame.
                                        int range = 1000;
                                        if (health < maxHealth / 5) {
                                            range = 300;
                                        } else if (health < maxHealth / 4) {
                                            range = 500;
                                        } else if (health < maxHealth / 2) {
                                            range = 700;
                                        }
                                        if (range - 100 < frameCounter % range && (frameCounter % range) < range - 50) {
                                            for (int i = 0; i < missileCount; i++) {
                                                if (!missiles[i].active) {
                                                    missiles[i].spawn(getX() + 100 - i * 160, -MMain.randomInt(5) * 120, facingRight);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Other kinds play attackSound only on a reported hit. Kind 52
                                    // goes idle when nothing is hit.
                                    if (stage.findTargetInRange(this, null, 0, 100, (byte) 1, savedDamage) != -1) {
                                        GameScene.soundPlayer.playSoundEffect(attackSound, MMain.volumeAtX(getX()));
                                    } else {
                                        if (kind == 52) {
                                            enterIdle();
                                        }
                                    }
                                    if (kind == 41) {
                                        // Kind 41 fires from every free slot on a roll above 8 of
                                        // 10, setting each missile's damage after its spawn.
                                        if (MMain.randomInt(10) > 8) {
                                            for (int i = 0; i < missileCount; i++) {
                                                if (!missiles[i].active) {
                                                    missiles[i].spawn(getX(), getY(), facingRight);
                                                    // Each spawned missile gets half the saved
                                                    // damage as its damage.
                                                    missiles[i].damage = savedDamage / 2;
                                                }
                                            }
                                            stage.setVib((byte) 3);
                                        }
                                    } else if (kind == 77) {
                                        GameScene.soundPlayer.playSoundEffect(attackSound, MMain.volumeAtX(getX()));
                                        if (MMain.randomInt(15) < 1) {
                                            // ww places the kind-78 spawn and its ring 50 ahead of
                                            // the facing: +50 when facing right and -50 otherwise.
                                            // This happens on a roll under 1 of 15.
                                            int ww = facingRight ? 50 : -50;
                                            stage.spawnMonster((byte) 78, 6, getX() + ww, getY());
                                            stage.fireRing(ww + getX(), getY(), (byte) 0, 2.0f);
                                            stage.setVib((byte) 1);
                                        }
                                    }
                                }
                                // These kinds also place a type-2 ring on the ground 200 before
                                // their x on every hit frame.
                                if ((kind == 42) || (kind == 45) || (kind == 46) || (kind == 47) || (kind == 48) || (kind == 63)) {
                                    stage.fireRing(getX() - 200, GameConstants.groundY, (byte) 2, 1.0f);
                                }
                            }
                        } else if (mode == 7) {
                            // Mode 7 hits with type 1 over 50 and plays sound 16 on its hit frame,
                            // whether or not anything is hit.
                            if (frameIndex == actionFrame) {
                                stage.findTargetInRange(this, null, 50, 100, (byte) 1, savedDamage);
                                GameScene.soundPlayer.playSoundEffect(16, MMain.volumeAtX(getX()));
                            }
                        }
                    }
                    // These contact checks run on every attack tick, after the mode logic above.
                    // Kinds 49, 65 and 66 remove themselves on a reported hit, and kind 50 deals
                    // one area hit and removes itself on the first tick it spends in the attack
                    // state.
                    if (kind == 49) {
                        if (stage.findTargetInRange(this, null, 50, 50, (byte) 3, savedDamage) != -1) {
                            reset();
                        }
                    } else if (kind == 65 || kind == 66) {
                        if (stage.findTargetInRange(this, null, 50, 50, (byte) 3, savedDamage) != -1) {
                            reset();
                        }
                        // playHeight / 3 is truncated before doubling. For 100 the threshold is
                        // 33 * 2 = 66, not 66.67.
                        if (getY() >= GameView.playHeight / 3 * 2) {
                            stage.findTargetInRange(this, null, 100, 50, (byte) 3, savedDamage);
                            reset();
                            if (kind == 65) {
                                // The ring's y varies with getX() % 3, so x = 301 gives groundY +
                                // 10. Kind 65 uses ring type 0 and kind 66 type 1.
                                stage.fireRing(getX(), GameConstants.groundY + (getX() % 3) * 10, (byte) 0, 1.0f);
                            } else {
                                stage.fireRing(getX(), GameConstants.groundY + (getX() % 3) * 10, (byte) 1, 1.0f);
                            }
                        }
                    } else if (kind == 50) {
                        stage.findTargetInRange(this, null, 50, 50, (byte) 3, savedDamage);
                        reset();
                    }
                } else if (actState == 4) {
                    // At the end of actState 4, kind 43 attacks on a roll under 2 of 10 and
                    // otherwise idles. Kinds 56 and 67 loop from frame 0, and kind 48 walks with
                    // 1.
                    if (atLastFrame) {
                        if (kind == 43) {
                            if (MMain.randomInt(10) < 2) {
                                enterAttack();
                            } else {
                                enterIdle();
                            }
                        } else if (kind == 56) {
                            frameIndex = 0;
                        } else if (kind == 67) {
                            frameIndex = 0;
                        } else if (kind == 48) {
                            startWalk((byte) 1);
                        }
                    } else {
                        if (kind == 48) {
                            // heal(200) runs once per tick until atLastFrame, so the total healed
                            // depends on how many ticks the sequence takes.
                            heal(200);
                        }
                    }
                } else if (actState == 3) { // special
                    if (atLastFrame) {
                        if (kind == 48) {
                            // The cap here is 5 against 3 in the idle branches. All of them share
                            // healCount, which startMove resets for move 48.
                            if (healCount < 5 && health < maxHealth / 5) {
                                actState = 4;
                                healCount++;
                                GameScene.soundPlayer.playSoundEffect(39, MMain.volumeAtX(getX()));
                            } else {
                                // A special is taken for frameCounter % 500 from 440 to 489, 50 ticks
                                // in every 500. It starts at frame 6 of the special sequence.
                                if (440 <= frameCounter % 500 && (frameCounter % 500) <= 489) {
                                    enterSpecial();
                                    frameIndex = 6;
                                } else {
                                    enterIdle();
                                }
                            }
                        } else if (kind == 81) {
                            // j = 0 does nothing. A roll of 1 to 2 places one effect, and 3 to 5
                            // places three. Rolls of 6 or more use the hitMonsterX pattern and can
                            // happen only once n reaches 7, below two thirds of max health.
                            n = 2;
                            if (health < maxHealth / 3) {
                                n = 10;
                            } else if (health < maxHealth * 2 / 3) {
                                n = 7;
                            }
                            // j first selects the pattern and is then reused as an x position 300
                            // back from getX(), less a random multiple of 150.
                            j = MMain.randomInt(n);
                            if (j > 0) {
                                if (j < 3) {
                                    j = getX() - 300 - MMain.randomInt(5) * 150;
                                    stage.spawnMonster((byte) 79, -1, j, GameConstants.groundY);
                                    stage.fireRing(j, GameConstants.groundY, (byte) 7, 1.0f);
                                } else if (j < 6) {
                                    j = getX() - 300 - MMain.randomInt(5) * 150;
                                    stage.spawnMonster((byte) 79, -1, j, GameConstants.groundY);
                                    // In this case a kind-79 unit and two kind-52 units are placed
                                    // at the same x, with one ring.
                                    stage.spawnMonster((byte) 52, -1, j, GameConstants.groundY);
                                    stage.spawnMonster((byte) 52, -1, j, GameConstants.groundY);
                                    stage.fireRing(j, GameConstants.groundY, (byte) 7, 1.0f);
                                } else {
                                    // This pattern is placed around stage.hitMonsterX instead of
                                    // this unit's x: kind 80 at -100, kind 79 at -50 and kind 52
                                    // at +50.
                                    stage.spawnMonster((byte) 80, -1, stage.hitMonsterX - 100, GameConstants.groundY);
                                    stage.spawnMonster((byte) 79, -1, stage.hitMonsterX - 50, GameConstants.groundY);
                                    stage.spawnMonster((byte) 52, -1, stage.hitMonsterX + 50, GameConstants.groundY);
                                    stage.fireRing(stage.hitMonsterX - 100, GameConstants.groundY, (byte) 7, 1.0f);
                                }
                            }
                            // Kind 81 always returns to idle after its special, whether or not
                            // anything was placed.
                            enterIdle();
                        } else if (kind == 82) {
                            // n rises from 1 to 3, 7 and 10 as health passes 80%, half and one
                            // third. Rolls under 3 place a ground effect, 3 to 6 drop missiles, and
                            // 7 or more use the burst, which needs n above 7.
                            n = 1;
                            if (health < maxHealth / 3) {
                                n = 10;
                            } else if (health < maxHealth / 2) {
                                n = 7;
                            } else if (health < maxHealth * 4 / 5) {
                                n = 3;
                            }
                            j = MMain.randomInt(n);
                            if (j < 3) {
                                j = getX() - 300 - MMain.randomInt(5) * 150;
                                stage.spawnMonster((byte) 83, -1, j, GameConstants.groundY);
                                stage.fireRing(j, GameConstants.groundY, (byte) 7, 1.0f);
                            } else if (j < 7) {
                                // Kind 82 drops missiles from slot 1 upward, spaced 300 apart from
                                // getX() + 100 and started above the screen. Slot 0 is used by its
                                // aimed attack.
                                for (int i = 1; i < missileCount; i++) {
                                    if (!missiles[i].active) {
                                        missiles[i].spawn(getX() + 100 - i * 300, -MMain.randomInt(5) * 120, facingRight);
                                    }
                                }
                            } else {
                                // The burst places a type-9 ring at scale 2.0 and applies effect 1
                                // of type 2 over 300 around hitMonsterX.
                                stage.fireRing(stage.hitMonsterX, getY(), (byte) 9, 2.0f);
                                stage.applyEffectToRange(stage.hitMonsterX, 300, (byte) 1, (byte) 2);
                                GameScene.soundPlayer.playSoundAtStreamVolume(42, false);
                            }
                            enterIdle();
                        } else {
                            enterIdle();
                        }
                    } else {
                        // frame on which the special attack releases its missiles
                        n = 0;
                        if (kind == 44 || kind == 63 || kind == 64 || kind == 81 || kind == 82) {
                            n = 7;
                        } else if (kind == 47) {
                            n = 14;
                        } else if (kind == 48) {
                            n = 11;
                        } else if (kind == 69) {
                            n = 9;
                        }
                        // Kind 67's special acts on every tick rather than on one release frame.
                        // effects[2] is relaunched when frameIndex % 6 is 1, and a spawn or burst
                        // is chosen when frameIndex % 10 is 1.
                        if (kind == 67) {
                            if (frameIndex % 6 == 1) {
                                effects[2].launchTyped(getX(), getY() - bodyHeight - GameView.identity(50), (byte) 1);
                            }
                            if (frameIndex % 10 == 1) {
                                n = 5;
                                if (health < maxHealth / 3) {
                                    n = 10;
                                } else if (health < maxHealth / 2) {
                                    n = 7;
                                }
                                // n is 5, 7 or 10 as health falls. A roll under 5 spawns a kind-65
                                // unit above this one, or kind 66 on a roll under 2 of 10. A roll
                                // of 5 or 6 gives a type-5 ring and an area effect, and 7 or more
                                // places a kind-75 unit on the ground, which needs n above 7.
                                j = MMain.randomInt(n);
                                if (j < 5) {
                                    if (MMain.randomInt(10) < 2) {
                                        stage.spawnMonster((byte) 66, -1, getX() + 20, getY() - bodyHeight - 50);
                                    } else {
                                        stage.spawnMonster((byte) 65, -1, getX() + 20, getY() - bodyHeight - 50);
                                    }
                                } else if (j < 7) {
                                    stage.fireRing(stage.hitMonsterX, getY(), (byte) 5, 1.5f);
                                    stage.applyEffectToRange(stage.hitMonsterX, 300, (byte) 1, (byte) 1);
                                    GameScene.soundPlayer.playSoundAtStreamVolume(42, false);
                                } else {
                                    j = getX() - 300 - MMain.randomInt(5) * 150;
                                    stage.spawnMonster((byte) 75, -1, j, GameConstants.groundY);
                                    stage.fireRing(j, GameConstants.groundY, (byte) 7, 1.0f);
                                }
                            }
                        } else if (kind == 47) {
                            // Kind 47 fills every free slot on frame 14, fanned 160 apart from
                            // getX() + 100 and started above the screen.
                            if (frameIndex == n) {
                                for (int i = 0; i < missileCount; i++) {
                                    if (!missiles[i].active) {
                                        missiles[i].spawn(getX() + 100 - i * 160, -MMain.randomInt(5) * 120, facingRight);
                                    }
                                }
                            }
                        } else if (kind == 81) {
                            if (frameIndex == n) {
                                // Kind 81 fires slots 0 and 1 at its own height, the second 100
                                // behind the first.
                                for (int i = 0; i < 2; i++) {
                                    if (!missiles[i].active) {
                                        missiles[i].spawn(getX() - i * 100, getY(), facingRight);
                                    }
                                }
                            }
                        } else if (kind == 82) {
                            if (frameIndex == n) {
                                // Kind 82 spreads free slots from 1 upward, 200 apart from getX()
                                // - targetDistance, and starts them above the screen.
                                for (int i = 1; i < missileCount; i++) {
                                    if (!missiles[i].active) {
                                        missiles[i].spawn(getX() - targetDistance + i * 200, -MMain.randomInt(5) * 120, facingRight);
                                    }
                                }
                            }
                        } else if (frameIndex == n) {
                            // The default special fires only the first free slot. Outside kinds
                            // 47, 48, 63 and 64, it sets a total time of j + (r + 3) * j, so with
                            // j = 50 a roll of 1 gives 50 + 4 * 50 = 250.
                            for (int i = 0; i < missileCount; i++) {
                                if (missiles[i].active) {
                                    continue;
                                }
                                j = GameView.identity(50);
                                if (kind != 47 && kind != 48 && kind != 63 && kind != 64) {
                                    missiles[i].setTotalTime(j + (MMain.randomInt(4) + 3) * j);
                                }
                                missiles[i].spawn(getX(), getY(), facingRight);
                                break;
                            }
                            if (kind == 48) {
                                stage.setVib((byte) 3);
                            }
                            return;
                        }
                    }
                } else if (actState == 6) {
                    // actState 6 is a one-shot animation that ends in a walk with 1.
                    if (atLastFrame) {
                        startWalk((byte) 1);
                    }
                }
            }
        }
    }
}
