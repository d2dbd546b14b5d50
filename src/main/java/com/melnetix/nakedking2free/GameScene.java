/*
 * Holds the battle scene's state on top of GameView: fixed lookup tables, bitmaps, and the
 * counters that drive the bench, the unit queue, the item shop and targeting. A unit moves from
 * benchSlots into the queue array flagOffsets through buyItem and returns through cancelItem, and
 * extraCount tracks how many are queued. setUnitCreate spends an armed item line, kept in
 * activeSlotLine, from progressChecks and GameData.ownedItems together, while buyStarItem refills
 * both and debits the balance in progressChecks[4]. Particle helpers launch free entries from
 * fixed pools of 20, and findTargetDistance lets a barrier in front hide the units behind it.
 */
package com.melnetix.nakedking2free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

public class GameScene extends GameView {
    static byte kingMode;
    static final byte PHASE_IDLE = 0;
    static final byte PHASE_MOVE = 1;
    static final byte PHASE_DONE = 2;
    static final byte SUB_NONE = 0;
    static final byte SUB_ONE = 1;
    static final byte SUB_TWO = 2;
    static final byte SUB_THREE = 3;
    static final byte SLOT_EMPTY = 0;
    static final byte SLOT_FULL = 1;
    static final int SPAWN_MARGIN = 50;
    static final byte MODE_OFF = 0;
    static final byte MODE_ON = 1;
    static final int[][] WAVE_TABLE = {{20, 14, 1}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}, {20, 14, 1}};
    static final int[] slotBaseValues;
    static final int[] slotEnergy;
    static final int[] slotUpgradeValues;
    static final boolean[] gameToastFlags2;
    static final byte[] ruleTable;
    static final String[] chargePromptParts;
    static final int[] chargePrices;
    static final byte[] milestoneWaves;
    static final int[] allyDeadBonus;
    /**
     * Per-index lift used by spawnBonusEffects: entry i % 10 times 100 is taken off baseY, so pool
     * index 2 (scale 5) starts 500 pixels above baseY and index 4 (scale 0) starts exactly on it.
     */
    static final int[] countScale;
    Bitmap[] unitImages;
    Bitmap[] enemyImages;
    Bitmap[] effectImages;
    Bitmap backgroundImage;
    Bitmap groundImage;
    Bitmap castleImage;
    Bitmap[] faceImages;
    Bitmap[] attackBitmaps;
    Bitmap[] iconImages;
    Bitmap[] buttonImages;
    Bitmap panelImage;
    Bitmap frameImage;
    Bitmap cursorImage;
    int loadedImageCount;
    Bitmap[] numberImages;
    Bitmap[] gaugeImages;
    FrameData[] unitFrames;
    FrameData[] enemyFrames;
    char[] messageChars;
    int messageLength;
    byte[] stageFlags;
    byte[] stageRecords;
    MMain activity;
    int cameraX;
    int cameraY;
    int scrollSpeed;
    int scrollTarget;
    int shakeOffset;
    boolean paused;
    boolean gameOver;
    boolean stageCleared;
    boolean menuOpen;
    boolean soundEnabled;
    boolean vibrationEnabled;
    byte gameState;
    byte subState;
    byte menuState;
    int frameCount;
    int stageTime;
    int touchX;
    int touchY;
    int dragStartX;
    int dragStartY;
    byte difficulty;
    int playerCastleHp;
    int playerCastleMaxHp;
    int enemyCastleHp;
    int enemyCastleMaxHp;
    int mana;
    int maxMana;
    int manaRegen;
    int manaTimer;
    int score;
    int killCount;
    int comboCount;
    int bestCombo;
    int earnedGold;
    int earnedExp;
    int[] stageScores;
    byte stageIndex;
    int currentStage;
    int unlockedStage;
    int shopMenuIndex;
    byte resultState;
    int resultTimer;
    byte tutorialStep;
    byte heroState;
    byte heroDirection;
    byte heroAction;
    byte heroFrame;
    byte weatherType;
    int heroX;
    int heroY;
    int heroHp;
    int heroMaxHp;
    int skillCooldown;
    int skillTimer;
    int skillIndex;
    int skillDamage;
    int skillRange;
    int spawnTimer;
    int barrierCount;
    int enemySpawnTimer;
    int enemySpawnDelay;
    int waveIndex;
    int waveTimer;
    byte[] waveEnemies;
    int waveEnemyCount;
    int waveEnemyIndex;
    boolean bossAppeared;
    boolean bossDead;
    boolean phaseCheckEnabled;
    boolean warningShown;
    boolean autoMode;
    boolean fastMode;
    byte[] unitLevels;
    byte upgradeCategory;
    byte upgradeIndex;
    byte upgradeLevel;
    int upgradeCost;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    int dialogTimer;
    boolean dialogVisible;
    byte dialogType;
    int textX;
    int textY;
    int textLine;
    int textScroll;
    String titleText;
    String messageText;
    int menuIndex;
    int menuCount;
    int menuScroll;
    int menuX;
    int menuY;
    int listIndex;
    int listCount;
    int listScroll;
    int itemIndex;
    /**
     * Item line currently armed for the next deck tap; -1 means none, and setUnitCreate sets it
     * back to -1 after the item is used.
     */
    int activeSlotLine;
    int itemUseCount;
    int itemTimer;
    byte itemState;
    byte touchState;
    int touchTimer;
    FrameData[][] unitAnimations;
    FrameData[][] enemyAnimations;
    FrameData[][] effectAnimations;
    byte[] unitTypes;
    byte[] enemyTypes;
    byte[] effectTypes;
    int animationIndex;
    int animationTimer;
    int animationX;
    int animationY;
    int animationFrame;
    byte waveMode;
    boolean rushMode;
    int rushTimer;
    byte rushLevel;
    int rushGauge;
    int rushGaugeMax;
    int gaugeX;
    int gaugeY;
    int gaugeWidth;
    int gaugeHeight;
    int hpBarX;
    int hpBarY;
    int hpBarWidth;
    int hpBarHeight;
    int goldX;
    int goldY;
    String inputText;
    char[] nameChars;
    char[] inputChars;
    byte inputIndex;
    boolean inputActive;
    boolean inputDone;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    int popupTimer;
    int popupIndex;
    int popupCount;
    int popupScroll;
    boolean popupVisible;
    byte popupType;
    Animation[] animations;
    boolean deckChanged;
    int deckScroll;
    int effectTimer;
    byte effectIndex;
    boolean chargeDialogOpen;
    byte chargeIndex;
    byte tabIndex;
    byte subTabIndex;
    int tabScroll;
    int tabCount;
    boolean tabChanged;
    boolean listChanged;
    boolean slotChanged;
    boolean upgradeChanged;
    boolean shopOpen;
    boolean deckOpen;
    /**
     * Value that buyItem writes into the first free queue entry; it also selects the sound through
     * GameData.ruleWeights[value * 3].
     */
    int chosenSlotValue;
    int benchScroll;
    int benchCount;
    /**
     * Index into both benchSlots and GameData.ownedUnits for the bench entry that buyItem acts on.
     */
    int selectedSlot;
    int benchX;
    int benchY;
    byte dragSlot;
    byte dragType;
    byte dropSlot;
    int dragX;
    int dragY;
    int dragOffsetX;
    int dragOffsetY;
    int dropX;
    int dropY;
    byte[] unitCosts;
    /**
     * Number of queued entries, raised by buyItem and lowered by cancelItem, so each successful
     * queue must be matched by one cancel to stay balanced.
     */
    int extraCount;
    int queueTimer;
    /**
     * buyItem still accepts a unit while extraCount equals this value, so the queue can hold one
     * entry more than the number stored here.
     */
    int maxQueuedUnits;
    int queueIndex;
    char[] resultText;
    boolean startAnimation;
    Animation currentAnimation;
    int spawnX;
    int spawnY;
    int spawnDelay;
    int enemyLevel;
    int deckSize;
    int allyCount;
    int enemyCount;
    int killScore;
    int timeScore;
    int bonusScore;
    int totalScore;
    int rewardGold;
    int rewardExp;
    int rankIndex;
    byte rank;
    byte selectedDeckSlot;
    byte resultPage;
    byte resultStep;
    byte resultMenu;
    int starCount;
    int starTimer;
    int starIndex;
    Bitmap[] starImages;
    byte starState;
    int weatherTimer;
    int weatherCount;
    Bitmap[] weatherImages;
    int missionIndex;
    int missionCount;
    int missionTimer;
    ArrayList<String> messageQueue;
    int messageTimer;
    int messageIndex;
    boolean messageVisible;
    Effect[] effects;
    boolean effectsEnabled;
    int bonusCount;
    int bonusTimer;
    int smogState;
    int shakeCount;
    int smogTimer;
    int smogX;
    int smogY;
    public byte selectedStage;
    public byte selectedWorld;
    int loadingProgress;
    byte loadingStep;
    EnemyUnit[] enemies;
    AllyUnit[] allies;
    EnemyUnit enemyLeader;
    AllyUnit allyLeader;
    StageInfo stageInfo;
    Label[] labels;
    Projectile projectile;
    Projectile[] allyProjectiles;
    Projectile[] enemyProjectiles;
    Item[] items;
    Pickup[] pickups;
    Button[] buttons;
    Decoration[] decorations;
    Barrier[] barriers;
    Bitmap[] heroImages;
    Bitmap[] skillImages;
    Bitmap[] itemImages;
    Bitmap[] barrierImages;
    Bitmap[] projectileImages;
    Paint paint2 = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] hudBitmaps = null;
    char[] curDialog = null;
    /**
     * Indexes 0 to 3 count the items of each line, and index 4 is the balance that buyStarItem
     * spends; each change is copied into GameData.ownedItems at the same index.
     */
    int[] progressChecks = new int[6];
    /**
     * Bench entries: -1 marks an entry that buyItem must refuse, buyItem writes -1 after queuing,
     * and cancelItem writes the unit value back.
     */
    byte[] benchSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] resultValues = new int[3];
    byte[] reservedSlots = {-1, -1, -1, -1};
    char[] chargeText = null;
    int scrollX = 0;
    int scrollY = 0;
    int scrollVelocity = 0;
    boolean scrolling = false;
    boolean scrollLocked = false;
    /**
     * setUnitCreate reads the cell for the chosen deck slot: zero sends an armed item through
     * showDialog, and any other value sends it through buyForUnit.
     */
    final int[] timerCells = new int[40];
    /**
     * Queue entries used from index 1 upward by buyItem and cancelItem, with -1 read as free; both
     * methods leave index 0 alone.
     */
    final byte[] flagOffsets = new byte[5];
    final byte[] slotMarks = {-1, -1, -1, -1, -1};
    final int[] single = new int[4];
    final int[] effect = new int[4];
    final int[] power2 = new int[4];
    /**
     * Records which item line was last applied to each deck slot; setUnitCreate writes it for
     * every line except 3.
     */
    final byte[] powercells = {-1, -1, -1, -1, -1, -1};
    int[] count2Counts = null;
    boolean[] points2 = new boolean[9];
    boolean[] visited = new boolean[4];
    boolean[] gameToastFlags5;
    boolean zoomEnabled;
    float zoomScale;
    float zoomX;
    float zoomY;

    static {
        // Only non-zero entries are assigned in this block, and every other element keeps the zero
        // that Java gives a new array.
        int[] baseValues = new int[4];
        baseValues[0] = 1;
        baseValues[1] = 1;
        slotBaseValues = baseValues;
        slotEnergy = new int[4];
        int[] upgradeValues = new int[4];
        upgradeValues[2] = 1;
        upgradeValues[3] = 3;
        slotUpgradeValues = upgradeValues;
        gameToastFlags2 = new boolean[4];
        byte[] rules = new byte[42];
        rules[1] = 14;
        rules[5] = 5;
        rules[6] = -24;
        rules[7] = 5;
        rules[9] = 5;
        rules[11] = 2;
        rules[12] = 4;
        rules[13] = 3;
        rules[14] = 7;
        rules[15] = 3;
        rules[16] = 5;
        rules[17] = 3;
        rules[19] = 7;
        rules[20] = -5;
        rules[21] = 6;
        rules[23] = 5;
        rules[24] = 24;
        rules[27] = 9;
        rules[29] = -5;
        rules[35] = 3;
        rules[36] = 6;
        rules[37] = 2;
        rules[38] = 10;
        rules[40] = -8;
        rules[41] = -20;
        ruleTable = rules;
        chargePromptParts = new String[]{"\ucf54\uc778\uc744 \ucda9\uc804\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c? \ud604\uae08",
                "\uc6d0\uc774 \uacb0\uc81c\ub429\ub2c8\ub2e4."};
        chargePrices = new int[]{7000, 15000, 30000, 100000, 3000, 6000, 10000, 30000};
        milestoneWaves = new byte[]{3, 7, 10, 12, 15, 16, 18, 19, 20};
        int[] bonuses = new int[86];
        bonuses[0] = -30;
        bonuses[5] = -40;
        bonuses[6] = -40;
        bonuses[7] = -40;
        bonuses[8] = -10;
        bonuses[9] = -10;
        bonuses[10] = -10;
        bonuses[11] = -30;
        bonuses[12] = -40;
        bonuses[16] = -30;
        bonuses[17] = -30;
        bonuses[18] = -60;
        bonuses[19] = -80;
        bonuses[21] = -30;
        bonuses[25] = -10;
        bonuses[26] = -10;
        bonuses[27] = -10;
        bonuses[28] = -40;
        bonuses[29] = -40;
        bonuses[30] = -10;
        bonuses[31] = -30;
        bonuses[32] = -30;
        bonuses[36] = -30;
        bonuses[37] = -30;
        bonuses[38] = -60;
        bonuses[39] = -80;
        bonuses[40] = -80;
        bonuses[42] = 100;
        bonuses[43] = 100;
        bonuses[44] = 200;
        bonuses[45] = 100;
        bonuses[46] = 100;
        bonuses[47] = 150;
        bonuses[48] = 150;
        bonuses[57] = 250;
        bonuses[58] = 250;
        bonuses[59] = 250;
        bonuses[60] = 250;
        bonuses[61] = 250;
        bonuses[62] = 250;
        bonuses[63] = 100;
        bonuses[64] = 200;
        bonuses[67] = 250;
        bonuses[68] = -50;
        allyDeadBonus = bonuses;
        int[] scales = new int[10];
        scales[1] = 2;
        scales[2] = 5;
        scales[3] = 1;
        scales[5] = 4;
        scales[6] = 3;
        scales[7] = 1;
        scales[8] = 2;
        countScale = scales;
    }

    /**
     * Only the first of the five toast flags starts true, and zoom starts off with scale and
     * centre at zero.
     */
    public GameScene(Context context) {
        super(context);
        boolean[] toastFlags = new boolean[5];
        toastFlags[0] = true;
        gameToastFlags5 = toastFlags;
        zoomEnabled = false;
        zoomScale = 0.0F;
        zoomX = 0.0F;
        zoomY = 0.0F;
    }

    // Launches the first free particle; types 1 and 3 fall from the top of the screen.
    private void spawnWeatherParticle() {
        int index = 0;
        // The pool holds 20 entries; when every one is alive the loop ends and nothing launches.
        while (index < 20) {
            if (particlePool[index].alive) {
                index++;
                continue;
            }
            // Worked case for weather type 1 with offsetRoll 3 and speedRoll 2: startX = centre -
            // 140, startY = -30, speedY = 6, and speedX = (3 + 2) % 7 - 3 = 2.
            int offsetRoll = MMain.randomInt(10);
            int speedRoll = MMain.randomInt(5);
            int startX;
            int startY;
            int speedY;
            if (weatherType != 1 && weatherType != 3) {
                // Other weather types start near the bottom edge and spread across 70-pixel
                // columns, and index * 2 nudges entries that share a roll apart.
                startX = screenCenterX - 400 + offsetRoll * 70 + index * 2;
                startY = Screen.height - 20 - offsetRoll * 2;
                // The negative vertical speed makes these particles rise, from 1 to speedRoll + 1
                // pixels per step.
                speedY = -(speedRoll + 1);
            } else {
                startX = screenCenterX - 500 + offsetRoll * 120;
                startY = -offsetRoll * 10;
                speedY = speedRoll + 4;
            }
            // For non-negative rolls the remainder falls in 0 to 6, so the sideways drift ranges
            // from -3 to 3.
            int speedX = (offsetRoll + speedRoll) % 7 - 3;
            particlePool[index].launchSpecial(startX, startY, speedX, speedY, weatherType);
            // Stops after one launch, so each call adds at most a single particle.
            break;
        }
    }

    private void buyItem() {
        // A non-positive owned count, or a bench entry already at -1, sets effectIndex to 3 and
        // queues nothing.
        if (GameData.ownedUnits[selectedSlot] > 0) {
            if (benchSlots[selectedSlot] != -1) {
                // When extraCount is past the limit the method ends with no state changed and no
                // effect chosen.
                if (extraCount <= maxQueuedUnits) {
                    // Index 0 is skipped, which matches cancelItem reading entry slot + 1.
                    for (int i = 1; i < flagOffsets.length; ++i) {
                        if (flagOffsets[i] != -1) {
                            continue;
                        }
                        flagOffsets[i] = (byte) chosenSlotValue;
                        benchSlots[selectedSlot] = -1;
                        extraCount++;
                        // GameData.ruleWeights is read in triples, and the first byte of the
                        // triple for the queued value is a sound id; a negative id plays nothing.
                        byte soundId = GameData.ruleWeights[chosenSlotValue * 3];
                        if (soundId >= 0) {
                            soundPlayer.playSound(soundId, false);
                        }
                        break;
                    }

                    // This runs after the loop even when no free entry was found, so effectIndex
                    // can change without anything being queued.
                    if (extraCount > 1) {
                        effectIndex = 1;
                    }
                    return;
                }
            } else {
                effectIndex = 3;
            }
        } else {
            effectIndex = 3;
        }
    }

    // Builds an intent that opens the product page in the T store app, or null if it is not installed.
    private static Intent buildProductIntent(Context context, String productId) {
        // Returns null when there is no package manager, when the launch lookup throws, or when no
        // launch intent exists for that package.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = null;
        if (packageManager != null) {
            try {
                intent = packageManager.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
            } catch (Exception e) {
            }

            if (intent != null) {
                intent.addFlags(536870912);
                intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                intent.setAction("COLLAB_ACTION");
                // The extra is sent as the bytes of "PRODUCT_VIEW/<id>/0", encoded with the
                // platform default charset by String.getBytes().
                intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + productId + "/0").getBytes());
                intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            }
        }

        return intent;
    }

    private void buyStarItem(byte itemType) {
        // The shop table holds three bytes per item, so item 2 reads its price from index 7 and
        // its required level from index 8; as bytes, prices stay within -128 to 127.
        byte price = GameData.itemShopTable[itemType * 3 + 1];
        byte requiredLevel = GameData.itemShopTable[itemType * 3 + 2];
        int gold = progressChecks[4];
        // The level check comes first, so a low shopMenuIndex shows message 3 even when the
        // balance would cover the price.
        if (this.shopMenuIndex < requiredLevel) {
            this.setSmogString(3);
        } else if (gold >= price) {
            // The item count and the balance are updated in both progressChecks and
            // GameData.ownedItems, so the two copies stay equal.
            progressChecks[itemType]++;
            GameData.ownedItems[itemType]++;
            progressChecks[4] = gold - price;
            GameData.ownedItems[4] = progressChecks[4];
            // Resetting effectTimer together with startAnimation restarts the purchase effect from
            // its first step.
            this.startAnimation = true;
            this.effectTimer = 0;
            soundPlayer.playSound(28, false);
        } else {
            // Message 11 is shown when the level is met but the balance is below the price.
            this.setSmogString(11);
        }
    }

    public static void spawnBonusEffects(int baseY) {
        // Both rolls are drawn even for live entries, and every free entry launches in one call,
        // unlike the single launch in spawnWeatherParticle.
        for (int i = 0; i < 20; ++i) {
            int offsetRoll = MMain.randomInt(10);
            int speedRoll = MMain.randomInt(10);
            if (!bonusEffectPool[i].alive) {
                int startX = screenCenterX - 450 + offsetRoll * 100;
                int startY = baseY - countScale[i % 10] * 100;
                // With rolls that are not negative, sideways speed runs from -5 to 4 and vertical
                // speed takes one of 10, 15, 20, 25 or 30.
                int speedX = (offsetRoll + speedRoll) % 10 - 5;
                int speedY = speedRoll % 5 * 5 + 10;
                // The last argument cycles through five variants by pool index, so entries 0 and 5
                // share a look.
                bonusEffectPool[i].launchSpecial(startX, startY, speedX, speedY, i % 5);
            }
        }

    }

    private void cancelItem(int slot) {
        // slot counts from 0 while the queue starts at index 1, mirroring buyItem.
        byte unitType = this.flagOffsets[slot + 1];
        if (unitType != -1) {
            // Puts the unit back on the first bench entry whose owned value equals the queued
            // value; with no match the entry stays queued and extraCount is unchanged.
            for (int i = 0; i < this.benchSlots.length; ++i) {
                if (unitType == GameData.ownedUnits[i]) {
                    this.benchSlots[i] = unitType;
                    this.flagOffsets[slot + 1] = -1;
                    --extraCount;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Flags smogState and stores the message code in shakeCount; buyStarItem passes codes 3 and
     * 11.
     */
    private void setSmogString(int shakeCount) {
        smogState = 1;
        this.shakeCount = shakeCount;
    }

    private void setUnitCreate(int slot) {
        this.selectedDeckSlot = (byte) slot;
        // Unlike buyItem and cancelItem, this indexes flagOffsets with the slot directly, not slot
        // + 1.
        byte unitType = this.flagOffsets[this.selectedDeckSlot];
        if (this.activeSlotLine > -1) {
            if (this.timerCells[this.selectedDeckSlot] == 0) {
                // showDialog decides whether the armed item is spent; if it returns false, neither
                // count is lowered and the item stays armed.
                if (this.showDialog(unitType)) {
                    --this.progressChecks[this.activeSlotLine];
                    --GameData.ownedItems[this.activeSlotLine];
                    if (this.activeSlotLine == 3) {
                        this.addUnit((int) unitType, GameData.spriteFrames[unitType][9] * 6 - 4);
                    } else {
                        this.addUnit((int) unitType, 1);
                        this.powercells[this.selectedDeckSlot] = (byte) this.activeSlotLine;
                    }

                    this.showScrollable(true);
                    this.activeSlotLine = -1;
                }
            } else if (this.buyForUnit(unitType)) {
                --this.progressChecks[this.activeSlotLine];
                --GameData.ownedItems[this.activeSlotLine];
                this.powercells[this.selectedDeckSlot] = (byte) this.activeSlotLine;
                this.showScrollable(true);
                this.activeSlotLine = -1;
            }
            // Counts every tap made with an item armed, including taps where neither call
            // succeeded.
            this.itemUseCount++;
        } else if (this.spawnUnitByType(unitType)) {
            this.addUnit((int) unitType, 1);
        }

    }

    // Distance from x to the nearest valid target in front, or -1 if none; side 0 attacks
    // enemies to the right, side 1 attacks allies to the left.
    public int findTargetDistance(int x, byte side, byte attackerType, int minRange, int maxRange) {
        int index = 0;
        int barrierFound = 1;
        int distance;
        // Side 0 checks barriers first: only active barriers with hp above zero and sideMask 2 or
        // 3 count, and their left edge is measured.
        if (side == 0) {
            int barrierIndex = 0;
            int barrierHit;
            while (true) {
                if (barrierIndex >= barrierCount) {
                    barrierHit = 0;
                    distance = -1;
                    break;
                }
                if (barriers[barrierIndex].active && barriers[barrierIndex].hp > 0
                        && (barriers[barrierIndex].sideMask == 2 || barriers[barrierIndex].sideMask == 3)) {
                    // With phaseCheckEnabled, a barrier in phase 0 is passed over; otherwise the
                    // same edge test applies with no phase check.
                    if (phaseCheckEnabled) {
                        if (barriers[barrierIndex].phase != 0) {
                            int edge = barriers[barrierIndex].centerX - barriers[barrierIndex].width / 2;
                            // Attacker types 18 and 58 never stop at a barrier. Worked case:
                            // centerX 500 and width 100 give an edge at 450, and an attacker at x
                            // = 300 with maxRange 160 gets 150 back.
                            if (edge <= x + maxRange && attackerType != 18 && attackerType != 58) {
                                distance = Math.abs(edge - x);
                                barrierHit = 1;
                                break;
                            }
                        }
                    } else {
                        int edge = barriers[barrierIndex].centerX - barriers[barrierIndex].width / 2;
                        if (edge <= x + maxRange && attackerType != 18 && attackerType != 58) {
                            distance = Math.abs(edge - x);
                            barrierHit = 1;
                            break;
                        }
                    }
                }
                barrierIndex++;
            }
            // The enemy scan runs only when no barrier matched, and it returns the first
            // qualifying enemy in array order, not the closest one.
            if (barrierHit == 0) {
                for (; index < enemyCount; index++) {
                    if (enemies[index] != null && enemies[index].alive && enemies[index].type != 21) {
                        int targetX = enemies[index].getX();
                        // The window reaches 45 pixels past maxRange: at x = 100 with minRange 20
                        // and maxRange 80, enemies from 120 to 225 qualify.
                        if (x + minRange <= targetX && targetX <= x + maxRange + 45) {
                            byte targetType = enemies[index].type;
                            // Attacker 18 marks and returns on type 71; for any other type it
                            // falls through to the general rules below.
                            if (attackerType == 18) {
                                if (enemies[index].type == 71) {
                                    enemies[index].setMarked(true);
                                    return Math.abs(targetX - x);
                                }
                                distance = -1;
                            }
                            // Types 53 and 72 can be hit only by attacker 58 or while the enemy's
                            // mode is 1; type 55 only by attackers 18, 19 and 59; type 52 only by
                            // 5, 6, 7, 19, 57 and 59.
                            if (targetType != 53 && targetType != 72) {
                                if (targetType == 55) {
                                    if (attackerType == 18 || attackerType == 19 || attackerType == 59) {
                                        return Math.abs(targetX - x);
                                    }
                                    distance = -1;
                                } else if (targetType == 52) {
                                    if (attackerType == 5 || attackerType == 6 || attackerType == 7
                                            || attackerType == 19 || attackerType == 57 || attackerType == 59) {
                                        return Math.abs(targetX - x);
                                    }
                                    distance = -1;
                                } else if (attackerType != 13 && attackerType != 14 && attackerType != 15) {
                                    if (!enemies[index].evasive) {
                                        return Math.abs(targetX - x);
                                    }
                                    if (attackerType == 58 || attackerType == 59) {
                                        return Math.abs(targetX - x);
                                    }
                                    distance = -1;
                                } else if (enemies[index].moveState != 2) {
                                    return Math.abs(targetX - x);
                                }
                            } else {
                                if (attackerType == 58) {
                                    return Math.abs(targetX - x);
                                }
                                if (enemies[index].mode == 1) {
                                    return Math.abs(targetX - x);
                                }
                                // Setting -1 here does not stop the scan, and a later enemy can
                                // still return a distance.
                                distance = -1;
                            }
                        }
                    }
                }
                return distance;
            }
            return distance;
        }
        // Side 1 measures the right edge of active barriers with sideMask 1 or 3, with no hp or
        // phase test. Attacker types 38, 71, 49, 52, 55 and 80 pass through barriers.
        if (side == 1) {
            int barrierIndex = 0;
            while (true) {
                if (barrierIndex >= barrierCount) {
                    barrierFound = 0;
                    distance = -1;
                    break;
                }
                if (barriers[barrierIndex].active
                        && (barriers[barrierIndex].sideMask == 1 || barriers[barrierIndex].sideMask == 3)) {
                    int edge = barriers[barrierIndex].centerX + barriers[barrierIndex].width / 2;
                    if (x - maxRange <= edge && attackerType != 38 && attackerType != 71 && attackerType != 49
                            && attackerType != 52 && attackerType != 55 && attackerType != 80) {
                        distance = Math.abs(edge - x);
                        break;
                    }
                }
                barrierIndex++;
            }
            if (barrierFound == 0) {
                for (; index < allyCount; index++) {
                    if (allies[index] != null && allies[index].alive) {
                        int targetX = allies[index].getX();
                        // This mirrors the enemy window to the left, again with 45 pixels of slack
                        // beyond maxRange.
                        if (x - maxRange - 45 <= targetX && targetX <= x - minRange) {
                            byte targetType = allies[index].type;
                            // Type 0 allies can be hit only by attacker 71, and every other
                            // attacker skips them.
                            if (targetType == 0) {
                                if (attackerType == 71) {
                                    return Math.abs(targetX - x);
                                }
                            } else if (attackerType == 53) {
                                if (targetType == 16) {
                                    distance = -1;
                                } else if (targetType == 17) {
                                    if (!allies[index].evasive) {
                                        return Math.abs(targetX - x);
                                    }
                                } else {
                                    if (57 > targetType || targetType > 60) {
                                        return Math.abs(targetX - x);
                                    }
                                    distance = -1;
                                }
                            } else if (attackerType == 51) {
                                if (16 <= targetType && targetType <= 19 && !allies[index].evasive) {
                                    return Math.abs(targetX - x);
                                }
                            } else {
                                // Other attackers hit every type, except evasive allies of types
                                // 16 and 17.
                                if (targetType != 16 && targetType != 17) {
                                    return Math.abs(targetX - x);
                                }
                                if (!allies[index].evasive) {
                                    return Math.abs(targetX - x);
                                }
                                distance = -1;
                            }
                        }
                    }
                }
            }
            return distance;
        }
        // A side value other than 0 or 1 always yields -1.
        return -1;
    }
}
