/*
 * Models one battlefield building, driven by a layout byte array and the shared GameScene. The
 * constructor sets kind, owner and health, builds pooled effects (six debris, five smoke puffs,
 * one blast) and sets kind-specific fire and summon timers. Each update call advances one tick: it
 * fires the attached tower, summons monsters, emits smoke, runs the castle collapse sequence and
 * steps the shake animation. draw then renders the sprite with the shake offsets, a health bar and
 * the health number. takeDamage lowers health and either starts destruction or sets shake and
 * smoke density, and loadTower must attach the tower before update runs for kinds that fire.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Building {
   /**
    * Read from layout[0]; it picks the health formula, the timers and which branch of update and
    * takeDamage runs.
    */
   byte kind;
   /**
    * Read from layout[1]; only checked for kind 0, where 1 and 2 choose different health formulas,
    * phases and help prompts.
    */
   byte owner;
   int posX;
   int baseY;
   int width;
   int height;
   int health;
   int maxHealth;
   /**
    * Needs at least five entries, since indices 0, 1, 2 and 4 are read in the constructor.
    */
   byte[] layout;
   byte slot;
   /**
    * Tick period for smoke puffs; -1 turns smoke off, and takeDamage sets it lower as health
    * falls.
    */
   int smokeInterval;
   /**
    * Tick period for tower shots or summons; update takes tick modulo it for kinds 1, 2, 4, 6, 7,
    * 8, 10 and 11.
    */
   int fireInterval;
   GameScene game;
   Bitmap sprite;
   boolean alive;
   Frame[] frames;
   SpriteEffect[] debris;
   SpriteEffect2[] smokePuffs;
   SpriteEffect2 blast;
   byte stage;
   int tick;
   boolean visible;
   /**
    * Row of SHAKE_OFFSETS in use, or -1 when still.
    */
   byte shakeType;
   int offsetX;
   int offsetY;
   byte extra;
   Actor tower;
   Bitmap shadowImage;
   /**
    * battleSeconds must pass this before a summon can fire.
    */
   int startSecond;
   Bitmap titleImage;
   int imageOffsetX;
   int imageOffsetY;
   /**
    * Zero while intact; takeDamage sets it to 1 on kind 0 destruction, and update then counts it
    * up through the collapse.
    */
   int explodeTimer;
   /**
    * Counts spawn attempts only; it also rises when the chosen debris slot is busy.
    */
   int debrisSpawned;
   int shakeFrame;
   /**
    * Set when a summon fires; while true, draw shows titleImage fading in.
    */
   boolean summoning;
   int occupants;
   static final byte SLOT_COUNT = 5;
   // x/y anchor pairs for the title image, indexed by slot
   static final int[] anchorOffsets = new int[]{0, 26, 0, 24, 0, 24, 8, 24, 10, 24, 0, 47, 0, 55, 0, 47, 0, 28, 0, 40};
   // x/y shake offsets per frame, one table per vibration type
   static final byte[][] SHAKE_OFFSETS = new byte[][]{{2, 0, -2, 0, 0, 0, 0, 0}, {3, 0, -3, 0, 2, 0, -2, 0, 0, 0, 0, 0}, {4, 2, -4, -2, 0, 0, 0, 0, 3, 0, -3, 0, 0, 0, 0, 0, 4, -2, -4, 2, 2, 0, -2, 0, 0, 0, 0, 0, 3, 2, -3, -2, 2, -2, -2, 2, 0, 0, 0, 0, 5, 4, -5, -4, -4, -5, 4, 5, 5, 4, -5, -4, -4, -5, 4, 5}};
   int reserved;
   int reserved2;

   public Building(GameScene game, Bitmap sprite, byte[] layout, int posX, Bitmap[] debrisFrames, byte slot) {
      this.game = game;
      this.sprite = sprite;
      this.layout = layout;
      this.slot = slot;
      this.kind = this.layout[0];
      this.owner = this.layout[1];
      this.extra = this.layout[4];
      this.posX = posX;
      this.baseY = GameConstants.groundY - 20;
      this.width = sprite.getWidth();
      this.height = sprite.getHeight();
      if (this.kind == 0) {
         if (this.owner == 1) {
            // castleLevel 2 gives 2*500 + 4000 = 5000.
            this.health = this.maxHealth = game.castleLevel * 500 + 4000;
            this.titleImage = MMain.loadBitmap("ef18");
         } else {
            // The integer division truncates before multiplying. stageId 25 gives 2*300 + 2000 =
            // 2600.
            this.health = this.maxHealth = game.stageId / 10 * 300 + 4000 - 2000;
            this.titleImage = MMain.loadBitmap("ef17");
         }

         // slot indexes x/y pairs, so it must be below 10 for this table. Slot 3 reads (8, 24),
         // giving imageOffsetX -8 and imageOffsetY -height + 24.
         this.imageOffsetX = -anchorOffsets[this.slot * 2];
         this.imageOffsetY = -this.height + anchorOffsets[this.slot * 2 + 1];
      } else if (this.kind == 5) {
         this.posX += GameView.identity(165);
         // layout[2] 4 and dungeonFloor 12 give 1000 + 2*500 = 2000.
         this.health = this.maxHealth = this.layout[2] * 250 + game.dungeonFloor / 5 * 500;
      } else {
         // layout[2] 3 and stageId 17 give 750 + 3*30 = 840.
         this.health = this.maxHealth = this.layout[2] * 250 + game.stageId / 5 * 30;
      }

      this.occupants = 0;
      this.explodeTimer = 0;
      this.alive = true;
      this.debris = new SpriteEffect[6];

      for(int i = 0; i < 6; ++i) {
         this.debris[i] = new SpriteEffect(debrisFrames);
      }

      this.smokePuffs = new SpriteEffect2[5];
      this.smokeInterval = -1;
      this.frames = MMain.createCenteredSprite("ef38");

      for(int i = 0; i < 5; ++i) {
         game.addAnimator(this.frames, 0, false, false, 20);
         // Each pass queues a new animation and takes the last entry, so each puff gets its own
         // copy. The queue call has to come before the index read.
         this.smokePuffs[i] = new SpriteEffect2(game, game.animations[game.animatorCount - 1], (byte)3);
      }

      // The blast uses the same queue-then-read-last pattern as the smoke puffs, so addAnimator
      // must come first.
      this.frames = MMain.createCenteredSprite("ef5");
      game.addAnimator(this.frames, 0, false, false, 50);
      this.blast = new SpriteEffect2(game, game.animations[game.animatorCount - 1], (byte)5);
      this.frames = null;
      System.gc();
      int roll = MMain.randomInt(5);
      if (this.kind == 1) {
         // update takes tick modulo this value, so it must stay positive. stageId 30 gives 30 plus
         // the 0-4 roll.
         this.fireInterval = 40 - game.stageId / 3 + roll;
      } else if (this.kind == 2 || this.kind == 11) {
         this.fireInterval = 30 + roll;
      } else if (this.kind == 6) {
         this.fireInterval = 25 + roll;
      } else {
         if (this.kind == 4) {
            // stageId 60 gives 500 - 75 = 425 before the roll and a score threshold of 45.
            this.fireInterval = 500 - (game.stageId - 55) * 15;
            this.startSecond = 50 - (game.stageId - 55);
            this.fireInterval += roll * 50;
         } else if (this.kind == 3) {
            // Two monsters land at random offsets of 50 to 130 in steps of 20 from posX. No timer
            // is set for kind 3, and update sends it to the smoke and collapse branch.
            game.spawnMonster((byte)29, 13, this.posX + GameView.identity(50 + MMain.randomInt(5) * 20), this.baseY);
            game.spawnMonster((byte)29, 13, this.posX + GameView.identity(50 + MMain.randomInt(5) * 20), this.baseY);
         } else if (this.kind == 7) {
            this.fireInterval = 300;
            this.startSecond = 40;
            this.fireInterval += roll * 15;
         } else if (this.kind == 10) {
            this.fireInterval = 300;
            this.startSecond = 20;
            this.fireInterval += roll * 15;
         } else if (this.kind == 9) {
            this.fireInterval = 100;
            this.startSecond = 40 - MMain.randomInt(5) * 2;
            this.fireInterval += roll * 5;
            // Kind 9 starts with smoke at a 40-tick period before any damage.
            this.smokeInterval = 40;
         } else if (this.kind == 8) {
            this.fireInterval = 200;
            this.startSecond = 40;
            this.fireInterval += roll * 15;
         } else if (this.kind == 0) {
            // The animation is queued on the game, but no field keeps it.
            this.frames = MMain.createCenteredSprite("ef6");
            game.addAnimator(this.frames, 0, false, false, 10);
            this.frames = null;
            System.gc();
         }
      }

      this.shakeType = -1;
   }

   private void drawFrame(Canvas canvas) {
      Painter.drawBitmapAligned(canvas, this.posX + this.offsetX, this.baseY + this.offsetY, this.sprite, 0, 2);
      // The bar sits 150 pixels above the sprite's mid-height, and the number is drawn 13 pixels
      // above the bar.
      int barY = this.baseY - this.sprite.getHeight() / 2 - 150;
      // The bar width is scaled from 135 by health against maxHealth.
      int barWidth = MMain.scaleValue(135, this.health, this.maxHealth);
      Painter.drawStatBarSafe(canvas, this.posX, barY, this.game.uiImages[0], this.game.uiImages[1], barWidth);
      Painter.drawNumberDefault(canvas, this.posX, barY - 13, this.health, 0, 0.8F, (byte)0);
   }

   public void update() {
      ++this.tick;
      // Kinds 1, 2, 6 and 11 fire the tower in the final else branch. 4, 7, 8 and 10 summon. Every
      // other kind, kind 0 included, only smokes and runs the collapse.
      if (this.kind != 1 && this.kind != 2 && this.kind != 11 && this.kind != 6) {
         if (this.kind == 4) {
            // With fireInterval 425 and startSecond 45, a fiend spawns on every 425th tick once
            // battleSeconds exceeds 45.
            if (this.game.battleSeconds > this.startSecond && this.tick % this.fireInterval == 0) {
               this.summoning = true;
               this.game.spawnMonster((byte)52, 6, this.posX, this.baseY);
               GameScene.soundPlayer.playSoundEffect(37, MMain.volumeAtX(this.posX));
            }
         } else if (this.kind == 7 || this.kind == 8) {
            if (this.game.battleSeconds > this.startSecond && this.tick % this.fireInterval == 0) {
               this.summoning = true;
               if (this.kind == 7) {
                  this.game.spawnMonster((byte)71, 6, this.posX, this.baseY);
               } else {
                  this.game.spawnMonster((byte)75, 6, this.posX, this.baseY);
               }

               this.game.fireRing(this.posX, GameConstants.groundY, (byte)7, 1.0F);
            }
         } else if (this.kind == 10) {
            if (this.game.battleSeconds > this.startSecond && this.tick % this.fireInterval == 0) {
               this.summoning = true;
               this.game.spawnMonster((byte)80, 6, this.posX, this.baseY + 20);
               this.game.fireRing(this.posX, GameConstants.groundY, (byte)7, 1.0F);
            }

            // Independent of summoning: every 20 ticks the tower shoots if findTargetDistance
            // reports a positive result within 0 to 500.
            if (this.tick % 20 == 0) {
               int target = this.game.findTargetDistance(this.posX, (byte)1, (byte)0, 0, 500);
               if (target > 0) {
                  // tower is dereferenced here and in the firing branch, so loadTower has to run
                  // first for these kinds.
                  this.tower.spawn(this.posX, this.baseY - 10, false);
               }
            }
         } else {
            if (this.smokeInterval != -1 && this.tick % this.smokeInterval == 0) {
               int step = MMain.randomInt(5);
               // step 0 to 4 spreads x from the left edge to the right edge in quarter widths.
               // With width 120 and step 4, x is posX + 60.
               this.spawnSmoke(this.posX - this.width / 2 + this.width / 4 * step, this.baseY - this.height / 2 - step * (this.height / 5));
            }

            // collapse sequence after destruction
            if (this.explodeTimer > 0) {
               // Only kind 0 sets this timer, so only castles reach the collapse. Past 30, the
               // timer keeps rising but nothing more happens.
               ++this.explodeTimer;
               if (this.explodeTimer <= 30) {
                  // Ticks 5, 10, 15, 20 and 25 give a spark, a sound and two debris. Tick 30 ends
                  // the building with six debris and a ring, and tick 19 adds its own burst.
                  if (this.explodeTimer % 5 == 0) {
                     int step = MMain.randomInt(5);
                     this.game.fireSpark(this.posX - this.width / 2 + this.width / 4 * step, this.baseY - this.height / 2 - this.height / 5 * step, 0, 1.0F + step * 0.1F);
                     if (this.explodeTimer == 30) {
                        this.alive = false;
                        this.spawnDebris(6);
                        this.game.fireRing(this.posX, GameConstants.groundY, (byte)0, 3.0F);
                        GameScene.soundPlayer.playSoundAtStreamVolume(8, false);
                     } else {
                        GameScene.soundPlayer.playSoundAtStreamVolume(23, false);
                        this.spawnDebris(2);
                     }
                  } else if (this.explodeTimer == 19) {
                     this.spawnDebris(6);
                     GameScene.soundPlayer.playSoundAtStreamVolume(57, false);
                     this.game.fireRing(this.posX, GameConstants.groundY, (byte)3, 1.5F);
                  }
               }
            }
         }
      } else {
         // Towers fire only while game.phase is 2.
         if (this.game.phase == 2 && (this.tick % this.fireInterval == 0)) {
            if (this.kind == 6) {
               int target = this.game.findTargetDistance(this.posX, (byte)1, (byte)0, 0, 700);
               if (target > 0) {
                  this.tower.spawn(this.posX, this.baseY, false);
               }
            } else if (this.kind == 11) {
               // Kind 11 needs a target at least 300 away, fires from 200 above base, and hands
               // the distance to adjustSpeed.
               int target = this.game.findTargetDistance(this.posX, (byte)1, (byte)0, 300, 700);
               if (target > 0) {
                  this.tower.spawn(this.posX, this.baseY - 200, false);
                  this.tower.adjustSpeed(200, target);
               }
            } else {
               this.tower.spawn(this.posX, this.baseY, false);
            }
         }

         if (this.smokeInterval != -1 && this.tick % this.smokeInterval == 0) {
            int spacing = this.width / 6;
            int step = MMain.randomInt(5);
            // x = posX - width/2 + spacing*(step + 1). With width 120 and step 2, spacing 20 gives
            // x = posX.
            spacing = step * spacing + (this.posX - this.width / 2 + spacing);
            this.spawnSmoke(spacing, this.baseY - this.height / 3 - step * (this.height / 8));
         }
      }

      for(int i = 0; i < 5; ++i) {
         if (this.smokePuffs[i].alive) {
            this.smokePuffs[i].update();
            // Live smoke puffs drift upward 5 pixels per tick.
            this.smokePuffs[i].move(0, -5);
         }
      }

      if (this.shakeType != -1) {
         ++this.shakeFrame;
         // Type 0 lasts 4 frames, type 1 lasts 6 and type 2 lasts 28 (half each table's length).
         // Then shaking stops and the frame resets.
         if (this.shakeType < 3 && this.shakeFrame >= SHAKE_OFFSETS[this.shakeType].length / 2) {
            this.shakeType = -1;
            this.shakeFrame = 0;
         }
      }

   }

   public void spawnDebris(int count) {
      for(int i = 0; i < count; ++i) {
         // The modulo keeps the index inside the six-slot debris array. If the chosen slot is
         // busy, no debris appears for that pass, but debrisSpawned still rises.
         int index = MMain.randomInt(5) % 6;
         if (!this.debris[index].active) {
            this.debris[index].start(this.posX, GameConstants.groundY - this.height / 2, (byte)1, (byte)i);
            this.debris[index].setFrameIndex((byte)index);
         }

         ++this.debrisSpawned;
      }

   }

   /**
    * The second argument is not read.
    */
   public void takeDamage(int amount, int ignored) {
      int helpType = 3;
      // During a boss wave, kind 0 owner 2 ignores all damage.
      if (!this.game.bossWave || this.kind != 0 || this.owner != 2) {
         // Adds 0 to 4 from GameView.stateTicks, so 30 becomes 30 to 34. Health may go below zero.
         int damage = amount + GameView.stateTicks % 5;
         this.health -= damage;
         if (this.health <= 0) {
            if (this.kind == 0) {
               if (this.owner == 2) {
                  // Owner 2 sets phase 3 and owner 1 sets phase 6. This runs on every lethal hit,
                  // before the explodeTimer guard.
                  this.game.setPhase((byte)3);
               } else if (this.owner == 1) {
                  this.game.setPhase((byte)6);
               }

               // Later lethal hits return here, so the collapse starts once.
               if (this.explodeTimer != 0) {
                  return;
               }

               this.explodeTimer = 1;
               this.spawnDebris(6);
               this.blast.launchTyped(this.posX, this.baseY - this.height / 2, (byte)0);
               GameScene.soundPlayer.playSoundEffect(35, MMain.volumeAtX(this.posX));
               this.shakeType = 2;
               this.game.fireSpark(this.posX, this.baseY - this.height / 2, 0, 1.0F);
            } else if (this.kind == 5) {
               this.game.setPhase((byte)3);
               this.alive = false;
               this.spawnDebris(6);
               this.blast.launchTyped(this.posX, this.baseY - this.height / 2, (byte)0);
               GameScene.soundPlayer.playSoundEffect(35, MMain.volumeAtX(this.posX));
               GameScene.soundPlayer.playSoundEffect(57, MMain.volumeAtX(this.posX));
               this.game.fireSpark(this.posX, this.baseY - this.height / 2, 0, 1.0F);
            } else {
               this.alive = false;
               this.spawnDebris(6);
               this.blast.launchTyped(this.posX, this.baseY - this.height / 2, (byte)0);
               if (this.kind == 3) {
                  // Only destroying kind 3 halts the units.
                  this.game.stopUnits();
               }

               this.game.fireSpark(this.posX, this.baseY - this.height / 2, 0, 0.8F);
               this.game.fireRing(this.posX, GameConstants.groundY, (byte)0, 2.0F);
               GameScene.soundPlayer.playSoundEffect(23, MMain.volumeAtX(this.posX));
               GameScene.soundPlayer.playSoundEffect(57, MMain.volumeAtX(this.posX));
               if (this.kind == 9) {
                  for(int i = 0; i < 5; ++i) {
                     // Five monsters spread 30 pixels apart from posX - 50 to posX + 70, each 5
                     // lower than the last.
                     this.game.spawnMonster((byte)78, 6, this.posX - 50 + i * 30, this.baseY - 10 + i * 5);
                  }
               } else if (this.kind == 10) {
                  this.game.spawnMonster((byte)79, 6, this.posX - 30, this.baseY + 20);
                  this.game.spawnMonster((byte)79, 6, this.posX + 40, this.baseY + 25);
                  this.game.spawnMonster((byte)80, 6, this.posX + 70, this.baseY + 25);
                  this.game.fireRing(this.posX, GameConstants.groundY, (byte)7, 1.0F);
               }
            }
         } else {
            // The else branch runs only while health is still above zero.
            byte shakeType;
            if (this.health < this.maxHealth) {
               if (this.kind == 0) {
                  if (this.owner == 2) {
                     this.game.kingAttacked = true;
                     // The help prompt appears once health drops under 30%, only outside a chapter
                     // boss stage and only if not shown before.
                     if (!this.game.chapterBossStage && this.health < this.maxHealth / 10 * 3 && !GameView.kingHelpShown) {
                        GameView.setKingHelp(0);
                     }
                  } else if (this.game.tapEventAvailable && this.health < this.maxHealth / 10 * 4) {
                     this.game.tapEventPower = 1;
                     // Themes 3, 5 and 6 pick help type 2, theme 4 keeps 3, and any other theme
                     // picks 1.
                     if (this.game.themeIndex != 3 && this.game.themeIndex != 5 && this.game.themeIndex != 6) {
                        if (this.game.themeIndex != 4) {
                           helpType = 1;
                        }
                     } else {
                        helpType = 2;
                     }

                     GameView.setKingHelp(helpType);
                     this.game.tapEventAvailable = false;
                  }
               } else if (this.kind == 9 && MMain.randomInt(10) < 2) {
                  this.game.spawnMonster((byte)78, 6, this.posX, this.baseY - 10);
               }

               // smoke gets denser as health drops
               if (this.health < this.maxHealth / 10 * 2) {
                  this.smokeInterval = 5;
               } else if (this.health < this.maxHealth / 10 * 3) {
                  this.smokeInterval = 10;
               } else if (this.health < this.maxHealth / 10 * 4) {
                  this.smokeInterval = 20;
               } else if (this.health < this.maxHealth / 10 * 5) {
                  this.smokeInterval = 30;
               } else if (this.health < this.maxHealth / 10 * 8) {
                  this.smokeInterval = 40;
               } else {
                  this.smokeInterval = -1;
               }
            }

            this.spawnDebris(1);
            // Health is positive here, so this passes 0 or 1 by its parity.
            this.game.setVib((byte)(this.health % 2));
            // Hits of 22 or less after the random bonus use the short 4-frame shake, and bigger
            // hits use the 6-frame one.
            if (damage <= 22) {
               shakeType = 0;
            } else {
               shakeType = 1;
            }

            // A new hit restarts the shake from the first frame even mid-shake.
            this.shakeFrame = 0;
            this.shakeType = shakeType;
         }

      }
   }

   public void setImage(Bitmap image) {
      this.sprite = image;
      // maxHealth is reset with the castle formula whatever the kind, and health is left as it is.
      this.maxHealth = this.game.castleLevel * 500 + 4000;
   }

   public void draw(Canvas canvas) {
      try {
         // Offsets are written only while shaking, so after a shake ends they keep the last pair
         // drawn. Tables 0 and 1 end on (0, 0).
         if (this.shakeType != -1) {
            if (this.shakeType < 3) {
               this.offsetX = SHAKE_OFFSETS[this.shakeType][this.shakeFrame * 2];
            }

            if (this.shakeType < 3) {
               this.offsetY = SHAKE_OFFSETS[this.shakeType][this.shakeFrame * 2 + 1];
            }
         }

         // In a boss wave, the kind 0 owner 2 building is not drawn, matching its immunity in
         // takeDamage.
         if (this.game.bossWave) {
            if (this.kind == 0) {
               if (this.owner == 1) {
                  this.drawFrame(canvas);
               }
            } else {
               this.drawFrame(canvas);
            }
         } else {
            this.drawFrame(canvas);
         }
      } catch (ArrayIndexOutOfBoundsException ex) {
         ex.printStackTrace();
         System.out.println("Building draw Array Exception");
         System.out.println("shakeType::" + this.shakeType);
      } finally {
         if (this.summoning) {
            int alpha = 250;
            // Parsed as (tick % 10) * 50. Tick 13 gives alpha 150, and tick 17 gives 350, capped
            // at 250.
            if (this.tick % 10 * 50 <= 250) {
               alpha = this.tick % 10 * 50;
            }

            if (this.titleImage != null) {
               Painter.drawBitmapAlignedAlpha(canvas, this.posX + this.imageOffsetX + this.offsetX, this.baseY + this.imageOffsetY + this.offsetY, this.titleImage, 0, 0, alpha);
            }
         }

      }

   }

   public void loadTower(Frame[] towerFrames, byte[] towerLayout, int[] towerParams, Bitmap[] towerBitmaps) {
      // The tower takes the animator just queued, so this call must precede the index read.
      this.game.addAnimator(towerFrames, 0, false, true, 0);
      this.tower = new Actor(this.game, this.game.animations[this.game.animatorCount - 1], towerLayout, towerParams, towerBitmaps, 0);
   }

   /**
    * update, draw and shiftX read the arrays cleared here, so release only after the building
    * stops being updated and drawn.
    */
   public void release() {
      try {
         this.debris = null;
         this.smokePuffs = null;
         this.blast = null;
         if (this.tower != null) {
            this.tower.release();
            this.tower = null;
         }

         if (this.sprite != null) {
            this.sprite = null;
         }

         if (this.shadowImage != null) {
            this.shadowImage = null;
         }

         if (this.titleImage != null) {
            this.titleImage = null;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         System.gc();
      }

   }

   public void shiftX(int dx) {
      this.posX += dx;

      // Live smoke puffs move with the building so smoke stays attached. Debris is not moved.
      for(int i = 0; i < 5; ++i) {
         if (this.smokePuffs[i].alive) {
            this.smokePuffs[i].move(dx, 0);
         }
      }

   }

   public void spawnSmoke(int x, int y) {
      // The first free puff is used. If all five are live, the request is dropped.
      for(int i = 0; i < 5; ++i) {
         if (!this.smokePuffs[i].alive) {
            this.smokePuffs[i].launchTyped(x, y, (byte)0);
            break;
         }
      }

   }
}
