/*
 * Holds the battle scene's state on top of GameView: fixed lookup tables, bitmaps, and the
 * counters that drive the bench, the unit queue, the item shop and targeting. A unit moves from
 * benchSlots into the queue array deck through moveBenchUnitToDeck and returns through returnDeckUnitToBench, and
 * deckCount tracks how many are queued. useDeckSlot spends an armed item line, kept in
 * armedItem, from battleItems and GameDataTables.ownedItems together, while buyShopItem refills
 * both and debits the balance in battleItems[4]. Particle helpers launch free entries from
 * fixed pools of 20, and findTargetDistance lets a barrier in front hide the units behind it.
 */
package com.melnetix.nakedking2free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameScene extends GameView {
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
    static final int[] heroSkillMinLevels;
    static final byte[] ruleTable;
    static final String[] chargePromptParts;
    static final int[] chargePrices;
    static final byte[] milestoneWaves;
    /**
     * Per-index lift used by spawnBonusEffects: entry i % 10 times 100 is taken off baseY, so pool
     * index 2 (scale 5) starts 500 pixels above baseY and index 4 (scale 0) starts exactly on it.
     */
    static final int[] countScale;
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
    Bitmap[] gaugeImages;
    Frame[] unitFrames;
    Frame[] enemyFrames;
    char[] messageChars;
    int messageLength;
    byte[] stageFlags;
    byte[] stageRecords;
    MMain activity;
    int cameraX;
    int cameraY;
    int scrollSpeed;
    int scrollTarget;
    boolean gameOver;
    boolean stageCleared;
    boolean menuOpen;
    boolean soundEnabled;
    boolean vibrationEnabled;
    byte subState;
    byte menuState;
    int stageTime;
    int touchX;
    int touchY;
    int dragStartX;
    int dragStartY;
    byte difficultyLevel;
    int playerCastleHp;
    int playerCastleMaxHp;
    int enemyCastleHp;
    int enemyCastleMaxHp;
    int mana;
    int maxMana;
    int manaRegen;
    int manaTimer;
    int score;
    int viewRight;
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
     * Item line currently armed for the next deck tap; -1 means none, and useDeckSlot sets it
     * back to -1 after the item is used.
     */
    int armedItem;
    int itemUseCount;
    int itemTimer;
    byte itemState;
    byte touchState;
    int touchTimer;
    Frame[][] unitAnimations;
    Frame[][] enemyAnimations;
    Frame[][] effectAnimations;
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
    int popupWidth;
    int popupHeight;
    int popupTimer;
    int popupIndex;
    int popupCount;
    int popupScroll;
    boolean popupVisible;
    byte popupType;
    boolean deckChanged;
    int deckScroll;
    int effectTimer;
    /**
     * Outcome of the last moveBenchUnitToDeck: 3 refused, 1 queued with more than one unit in
     * the deck. Nothing reads it.
     */
    byte benchMoveResult;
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
     * Value that moveBenchUnitToDeck writes into the first free queue entry; it also selects the sound through
     * GameDataTables.unitSounds[value * 3].
     */
    int benchUnitType;
    int benchScroll;
    int benchCount;
    /**
     * Index into both benchSlots and GameDataTables.ownedUnits for the bench entry that moveBenchUnitToDeck acts on.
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
     * Number of queued entries, raised by moveBenchUnitToDeck and lowered by returnDeckUnitToBench, so each successful
     * queue must be matched by one cancel to stay balanced.
     */
    int deckCount;
    int queueTimer;
    /**
     * moveBenchUnitToDeck still accepts a unit while deckCount equals this value, so the queue can hold one
     * entry more than the number stored here.
     */
    int deckLimit;
    int queueIndex;
    char[] resultText;
    boolean startAnimation;
    SpriteAnimator currentAnimation;
    int spawnX;
    int spawnY;
    int enemyLevel;
    int deckSize;
    int killScore;
    int timeScore;
    int bonusScore;
    int totalScore;
    int rewardGold;
    int rewardExp;
    int rankIndex;
    byte rank;
    byte selectedDeckSlot;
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
    SpriteEffect2[] effects;
    boolean effectsEnabled;
    int bonusCount;
    int castleBuildTicks;
    int noticePending;
    int noticeCode;
    int smogTimer;
    int smogX;
    int smogY;
    public byte selectedWorld;
    int loadingProgress;
    byte loadingStep;
    BossUnit enemyLeader;
    Unit allyLeader;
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
     * Indexes 0 to 3 count the items of each line, and index 4 is the balance that buyShopItem
     * spends; each change is copied into GameDataTables.ownedItems at the same index.
     */
    int[] battleItems = new int[6];
    /**
     * Bench entries: -1 marks an entry that moveBenchUnitToDeck must refuse, moveBenchUnitToDeck writes -1 after queuing,
     * and returnDeckUnitToBench writes the unit value back.
     */
    byte[] benchSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] resultValues = new int[3];
    byte[] reservedSlots = {-1, -1, -1, -1};
    char[] chargeText = null;
    int scrollY = 0;
    int scrollVelocity = 0;
    boolean scrolling = false;
    boolean scrollLocked = false;
    /**
     * useDeckSlot reads the cell for the chosen deck slot: zero sends an armed item through
     * canSpendItemOnSummon, and any other value sends it through canSpendItemOnQueuedUnit.
     */
    final int[] spawnTimers = new int[40];
    /**
     * Queue entries used from index 1 upward by moveBenchUnitToDeck and returnDeckUnitToBench, with -1 read as free; both
     * methods leave index 0 alone.
     */
    final byte[] deck = new byte[5];
    /**
     * Records which item line was last applied to each deck slot; useDeckSlot writes it for
     * every line except 3.
     */
    final byte[] slotItems = {-1, -1, -1, -1, -1, -1};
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
        heroSkillUnlocked = baseValues;
        heroSkillCooldowns = new int[4];
        int[] upgradeValues = new int[4];
        upgradeValues[2] = 1;
        upgradeValues[3] = 3;
        heroSkillMinLevels = upgradeValues;
        heroSkillActive = new boolean[4];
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
        attackPower = bonuses;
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
            if (snowSprites[index].alive) {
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
                startX = unitBaseX - 400 + offsetRoll * 70 + index * 2;
                startY = MMain.screenHeight - 20 - offsetRoll * 2;
                // The negative vertical speed makes these particles rise, from 1 to speedRoll + 1
                // pixels per step.
                speedY = -(speedRoll + 1);
            } else {
                startX = unitBaseX - 500 + offsetRoll * 120;
                startY = -offsetRoll * 10;
                speedY = speedRoll + 4;
            }
            // For non-negative rolls the remainder falls in 0 to 6, so the sideways drift ranges
            // from -3 to 3.
            int speedX = (offsetRoll + speedRoll) % 7 - 3;
            snowSprites[index].launchSpecial(startX, startY, speedX, speedY, weatherType);
            // Stops after one launch, so each call adds at most a single particle.
            break;
        }
    }

    private void moveBenchUnitToDeck() {
        // A non-positive owned count, or a bench entry already at -1, sets benchMoveResult to 3 and
        // queues nothing.
        if (GameDataTables.ownedUnits[selectedSlot] > 0) {
            if (benchSlots[selectedSlot] != -1) {
                // When deckCount is past the limit the method ends with no state changed and no
                // effect chosen.
                if (deckCount <= deckLimit) {
                    // Index 0 is skipped, which matches returnDeckUnitToBench reading entry slot + 1.
                    for (int i = 1; i < deck.length; ++i) {
                        if (deck[i] != -1) {
                            continue;
                        }
                        deck[i] = (byte) benchUnitType;
                        benchSlots[selectedSlot] = -1;
                        deckCount++;
                        // GameDataTables.unitSounds is read in triples, and the first byte of the
                        // triple for the queued value is a sound id; a negative id plays nothing.
                        byte soundId = GameDataTables.unitSounds[benchUnitType * 3];
                        if (soundId >= 0) {
                            soundPlayer.playSoundAtStreamVolume(soundId, false);
                        }
                        break;
                    }

                    // This runs after the loop even when no free entry was found, so benchMoveResult
                    // can change without anything being queued.
                    if (deckCount > 1) {
                        benchMoveResult = 1;
                    }
                    return;
                }
            } else {
                benchMoveResult = 3;
            }
        } else {
            benchMoveResult = 3;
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

    private void buyShopItem(byte itemType) {
        // The shop table holds three bytes per item, so item 2 reads its price from index 7 and
        // its required level from index 8; as bytes, prices stay within -128 to 127.
        byte price = GameDataTables.itemShopTable[itemType * 3 + 1];
        byte requiredLevel = GameDataTables.itemShopTable[itemType * 3 + 2];
        int gold = battleItems[4];
        // The level check comes first, so a low shopMenuIndex shows message 3 even when the
        // balance would cover the price.
        if (this.shopMenuIndex < requiredLevel) {
            this.showNotice(3);
        } else if (gold >= price) {
            // The item count and the balance are updated in both battleItems and
            // GameDataTables.ownedItems, so the two copies stay equal.
            battleItems[itemType]++;
            GameDataTables.ownedItems[itemType]++;
            battleItems[4] = gold - price;
            GameDataTables.ownedItems[4] = battleItems[4];
            // Resetting effectTimer together with startAnimation restarts the purchase effect from
            // its first step.
            this.startAnimation = true;
            this.effectTimer = 0;
            soundPlayer.playSoundAtStreamVolume(28, false);
        } else {
            // Message 11 is shown when the level is met but the balance is below the price.
            this.showNotice(11);
        }
    }

    public static void spawnBonusEffects(int baseY) {
        // Both rolls are drawn even for live entries, and every free entry launches in one call,
        // unlike the single launch in spawnWeatherParticle.
        for (int i = 0; i < 20; ++i) {
            int offsetRoll = MMain.randomInt(10);
            int speedRoll = MMain.randomInt(10);
            if (!twinkleSprites[i].alive) {
                int startX = unitBaseX - 450 + offsetRoll * 100;
                int startY = baseY - countScale[i % 10] * 100;
                // With rolls that are not negative, sideways speed runs from -5 to 4 and vertical
                // speed takes one of 10, 15, 20, 25 or 30.
                int speedX = (offsetRoll + speedRoll) % 10 - 5;
                int speedY = speedRoll % 5 * 5 + 10;
                // The last argument cycles through five variants by pool index, so entries 0 and 5
                // share a look.
                twinkleSprites[i].launchSpecial(startX, startY, speedX, speedY, i % 5);
            }
        }

    }

    private void returnDeckUnitToBench(int slot) {
        // slot counts from 0 while the queue starts at index 1, mirroring moveBenchUnitToDeck.
        byte unitType = this.deck[slot + 1];
        if (unitType != -1) {
            // Puts the unit back on the first bench entry whose owned value equals the queued
            // value; with no match the entry stays queued and deckCount is unchanged.
            for (int i = 0; i < this.benchSlots.length; ++i) {
                if (unitType == GameDataTables.ownedUnits[i]) {
                    this.benchSlots[i] = unitType;
                    this.deck[slot + 1] = -1;
                    --deckCount;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Flags noticePending and stores the message code in noticeCode; buyShopItem passes codes 3 and
     * 11.
     */
    private void showNotice(int code) {
        noticePending = 1;
        this.noticeCode = code;
    }

    private void useDeckSlot(int slot) {
        this.selectedDeckSlot = (byte) slot;
        // Unlike moveBenchUnitToDeck and returnDeckUnitToBench, this indexes deck with the slot directly, not slot
        // + 1.
        byte unitType = this.deck[this.selectedDeckSlot];
        if (this.armedItem > -1) {
            if (this.spawnTimers[this.selectedDeckSlot] == 0) {
                // canSpendItemOnSummon decides whether the armed item is spent; if it returns false, neither
                // count is lowered and the item stays armed.
                if (this.canSpendItemOnSummon(unitType)) {
                    --this.battleItems[this.armedItem];
                    --GameDataTables.ownedItems[this.armedItem];
                    if (this.armedItem == 3) {
                        this.tryPlaceUnit((int) unitType, GameDataTables.characterStats[unitType][9] * 6 - 4);
                    } else {
                        this.tryPlaceUnit((int) unitType, 1);
                        this.slotItems[this.selectedDeckSlot] = (byte) this.armedItem;
                    }

                    writeItems(true);
                    this.armedItem = -1;
                }
            } else if (this.canSpendItemOnQueuedUnit(unitType)) {
                --this.battleItems[this.armedItem];
                --GameDataTables.ownedItems[this.armedItem];
                this.slotItems[this.selectedDeckSlot] = (byte) this.armedItem;
                writeItems(true);
                this.armedItem = -1;
            }
            // Counts every tap made with an item armed, including taps where neither call
            // succeeded.
            this.itemUseCount++;
        } else if (this.canSummon(unitType)) {
            this.tryPlaceUnit((int) unitType, 1);
        }

    }

    // Distance from x to the nearest valid target in front, or -1 if none; side 0 attacks
    // enemies to the right, side 1 attacks allies to the left.
    public int findTargetDistance(int x, byte side, byte attackerType, int minRange, int maxRange) {
        int index = 0;
        int barrierFound = 1;
        int distance;
        // Side 0 checks buildings first: only active buildings with hp above zero and owner 2 or 3
        // count, and their left edge is measured.
        if (side == 0) {
            int barrierIndex = 0;
            int barrierHit;
            while (true) {
                if (barrierIndex >= buildingCount) {
                    barrierHit = 0;
                    distance = -1;
                    break;
                }
                if (buildings[barrierIndex].alive && buildings[barrierIndex].health > 0
                        && (buildings[barrierIndex].owner == 2 || buildings[barrierIndex].owner == 3)) {
                    // With phaseCheckEnabled, a barrier in phase 0 is passed over; otherwise the
                    // same edge test applies with no phase check.
                    if (phaseCheckEnabled) {
                        if (buildings[barrierIndex].stage != 0) {
                            int edge = buildings[barrierIndex].posX - buildings[barrierIndex].width / 2;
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
                        int edge = buildings[barrierIndex].posX - buildings[barrierIndex].width / 2;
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
                for (; index < monsterCount; index++) {
                    if (monsters[index] != null && monsters[index].visible && monsters[index].kind != 21) {
                        int targetX = monsters[index].getX();
                        // The window reaches 45 pixels past maxRange: at x = 100 with minRange 20
                        // and maxRange 80, enemies from 120 to 225 qualify.
                        if (x + minRange <= targetX && targetX <= x + maxRange + 45) {
                            byte targetType = monsters[index].kind;
                            // Attacker 18 marks and returns on type 71; for any other type it
                            // falls through to the general rules below.
                            if (attackerType == 18) {
                                if (monsters[index].kind == 71) {
                                    monsters[index].renderer.setTranslucent(true);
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
                                    if (!monsters[index].isShielded) {
                                        return Math.abs(targetX - x);
                                    }
                                    if (attackerType == 58 || attackerType == 59) {
                                        return Math.abs(targetX - x);
                                    }
                                    distance = -1;
                                } else if (monsters[index].actState != 2) {
                                    return Math.abs(targetX - x);
                                }
                            } else {
                                if (attackerType == 58) {
                                    return Math.abs(targetX - x);
                                }
                                if (monsters[index].mode == 1) {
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
        // Side 1 measures the right edge of active buildings with owner 1 or 3, with no hp or
        // phase test. Attacker types 38, 71, 49, 52, 55 and 80 pass through buildings.
        if (side == 1) {
            int barrierIndex = 0;
            while (true) {
                if (barrierIndex >= buildingCount) {
                    barrierFound = 0;
                    distance = -1;
                    break;
                }
                if (buildings[barrierIndex].alive
                        && (buildings[barrierIndex].owner == 1 || buildings[barrierIndex].owner == 3)) {
                    int edge = buildings[barrierIndex].posX + buildings[barrierIndex].width / 2;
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
                    if (allies[index] != null && allies[index].visible) {
                        int targetX = allies[index].getX();
                        // This mirrors the enemy window to the left, again with 45 pixels of slack
                        // beyond maxRange.
                        if (x - maxRange - 45 <= targetX && targetX <= x - minRange) {
                            byte targetType = allies[index].kind;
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
                                    if (!allies[index].isShielded) {
                                        return Math.abs(targetX - x);
                                    }
                                } else {
                                    if (57 > targetType || targetType > 60) {
                                        return Math.abs(targetX - x);
                                    }
                                    distance = -1;
                                }
                            } else if (attackerType == 51) {
                                if (16 <= targetType && targetType <= 19 && !allies[index].isShielded) {
                                    return Math.abs(targetX - x);
                                }
                            } else {
                                // Other attackers hit every type, except evasive allies of types
                                // 16 and 17.
                                if (targetType != 16 && targetType != 17) {
                                    return Math.abs(targetX - x);
                                }
                                if (!allies[index].isShielded) {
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

    /*
     * Runs the combat and end-of-level logic of one play scene. It matches an attacker's sprite
     * against the pooled allies, the monsters array and board cells, finds the first qualifying target
     * behind a position, handles phase changes that reset actors and compute the result-screen score,
     * stars and rewards, and builds the spawn queue and pooled allies. All methods share instance
     * state: allies is counted by allyCount, monsters by monsterCount and buildings by
     * buildingCount, so each count must cover only filled entries. prepareWave must run before spawnQueue is read, and spawnActor
     * grows allyCount whenever it creates a new ally.
     */
    /**
     * Per-type offset; spawnActor adds three times the entry for the spawned type to playerCastleX
     * when no x is passed.
     */
    static final int[] attackPower;
    Bitmap image;
    /**
     * Loaded on entering phase 6 from GameResources.cntFiles, entries 0 to 5.
     */
    Bitmap[] guardFrames;
    /**
     * Scratch sprite set held only while spawnActor builds a unit, then nulled before System.gc.
     */
    Frame[] currentSprites;
    MMain game2;
    int earnedPoints;
    int shownScore;
    int stageId;
    byte phase;
    /**
     * 1 while the stage select shows the six bosses instead of the chapters (rect 34 opens it,
     * rect 33 goes back).
     */
    byte bossListShown;
    int phaseTicks;
    int resultPageTicks;
    int playerCastleX;
    boolean bossWave;
    byte wave;
    byte lastWave;
    /**
     * Result rating of 1 to 3 set in phase 4, where lower battleSeconds gives more stars.
     */
    int stars;
    int rewardTimer;
    boolean rewardPending;
    /**
     * 0 after entering phase 11; phase 4 sets 2 when the bonus condition holds and 3 when it
     * fails.
     */
    byte missionResult;
    /**
     * Chooses how missionTarget is judged and shown: 0 against earnedPoints, 1 as a time limit
     * against battleSeconds, any other value against monstersKilled.
     */
    int missionType;
    int missionTarget;
    int missionReward;
    int missionIntroTicks;
    String caption;
    String footer;
    /**
     * missileFrameCache, allyFrameCache and monsterFrameCache are allocated by resetFrameCaches together with missileFrameIds to monsterFrameIds,
     * whose -1 entries mark free slots.
     */
    Frame[][] missileFrameCache;
    Frame[][] allyFrameCache;
    Frame[][] monsterFrameCache;
    byte[] missileFrameIds;
    byte[] allyFrameIds;
    byte[] monsterFrameIds;
    int missileFrameCount;
    int allyFrameCount;
    int monsterFrameCount;
    int frameIndex;
    int itemSpawnId;
    int monstersKilled;
    /**
     * Counts allies of type 0 that spawnActor creates new; pooled reuse does not add to it.
     */
    int minersSpawned;
    int timeBonus;
    int rewardCoins;
    int battleSeconds;
    /**
     * X of the last entry of monsters hit in findTargetInRange.
     */
    int hitMonsterX;
    int blinkTimer;
    int spawnBufferSize;
    /**
     * Reset to 0 with bufferHead by prepareWave each time a new spawnQueue is built.
     */
    int bufferTail;
    int bufferHead;
    /**
     * Pool filled by spawnActor at the first null slot; the other methods scan only the first
     * allyCount entries.
     */
    Unit[] allies;
    /**
     * Last entry of monsters hit by findTargetInRange.
     */
    BossUnit hitMonster;
    /**
     * Last entry of allies that findTargetInRange hit or targeted.
     */
    Unit hitAlly;
    Fighter board;
    /**
     * Only the first buildingCount entries are used. owner decides which attacks reach a building:
     * 1 takes hits from the allies scan, 2 from the monsters scan, 3 from both, and 0 is free to be
     * claimed by target types 4 and 5.
     */
    Building[] buildings;
    Bitmap[] debrisFrames;
    Bitmap[] uiImages;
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
            sprite = fighter.renderer;
        } else if (actor != null) {
            sprite = actor.sprite;
        }
        int x = sprite.getPosX();
        int y = sprite.getPosY();
        int width = sprite.frameWidth;
        int resultX;
        // Dispatch on targetType: 0 and 2 scan monsters (0 stops at the first hit, 2 hits all), 1 and
        // 3 scan allies (1 first, 3 all), 4 and 5 claim a board cell, and any other value returns
        // -1.
        if (targetType != 0 && targetType != 2) {
            if (targetType != 1 && targetType != 3) {
                // Type 4 snaps the sprite onto the first alive kind-3 cell that is free or already
                // owner 1, overlaps it and has fewer than 3 occupants. The cell becomes owner 1 and
                // its occupants count up, so a cell takes at most three claims. Example: x 100,
                // width 40 and identity(reach) 20 span 60 to 140, which overlaps a cell at 150 of
                // width 40 (130 to 170).
                if (targetType == 4) {
                    for (int index = 0; index < buildingCount; index++) {
                        if (buildings[index].kind == 3 && (buildings[index].owner == 0 || buildings[index].owner == 1)) {
                            int cellX = buildings[index].posX;
                            int cellWidth = buildings[index].width;
                            if (width / 2 + x + this.identity(reach) >= cellX - cellWidth / 2 && cellWidth / 2 + cellX >= x - width / 2 - this.identity(reach) && buildings[index].alive
                                    && buildings[index].occupants < 3) {
                                sprite.setPosX(cellX);
                                buildings[index].owner = 1;
                                buildings[index].occupants++;
                                return cellX;
                            }
                        }
                    }
                    return hitX;
                }
                // Same as type 4, but claims cells as owner 2.
                if (targetType == 5) {
                    for (int index = 0; index < buildingCount; index++) {
                        if (buildings[index].kind == 3 && (buildings[index].owner == 0 || buildings[index].owner == 2)) {
                            int cellX = buildings[index].posX;
                            int cellWidth = buildings[index].width;
                            if (width / 2 + x + this.identity(reach) >= cellX - cellWidth / 2 && cellWidth / 2 + cellX >= x - width / 2 - this.identity(reach) && buildings[index].alive
                                    && buildings[index].occupants < 3) {
                                sprite.setPosX(cellX);
                                buildings[index].owner = 2;
                                buildings[index].occupants++;
                                return cellX;
                            }
                        }
                    }
                }
                return hitX;
            }
            // Allies scan; resultX is reused per ally as its x and is the value returned when
            // the scan breaks.
            int index = 0;
            while (true) {
                if (index >= allyCount) {
                    resultX = hitX;
                    break;
                }
                if (allies[index] != null && allies[index].visible && !allies[index].renderer.hidden) {
                    resultX = allies[index].getX();
                    int targetY = allies[index].getY();
                    // The ally's right edge must reach the attacker's left edge less the reach
                    // and a slack of identity(30), its x must not pass x plus the reach, and its y
                    // must lie strictly inside rowRange of the attacker's y, so a rowRange of 0
                    // never hits.
                    if (allies[index].renderer.frameWidth / 2 + resultX >= x - width / 2 - this.identity(reach) - this.identity(30) && this.identity(reach) + x >= resultX && y - rowRange < targetY
                            && targetY < y + rowRange) {
                        byte kind = allies[index].kind;
                        if (fighter != null) {
                            // Move 71 affects only kind-0 allies and skips all others. The first
                            // one in range takes the hit, absorbs the attack and ends the scan,
                            // yet the call returns -1 because hitX was never set.
                            if (fighter.kind == 71) {
                                if (kind == 0) {
                                    allies[index].takeHit(damage, 2);
                                    absorbed = 1;
                                    resultX = hitX;
                                    break;
                                }
                            } else if (kind != 0) {
                                // Mode 7 clears the state of the first nonzero-kind ally in range
                                // without damage and returns its x; absorbed stays 0, so the cell
                                // pass still runs.
                                if (fighter.mode == 7) {
                                    allies[index].resetAction();
                                    break;
                                }
                                // Mode 8 damages and stuns every ally in range and keeps scanning
                                // without absorbing, so board cells can be hit as well.
                                if (fighter.mode == 8) {
                                    allies[index].takeHit(damage, 2);
                                    allies[index].setStun(true, 5);
                                    hitX = resultX;
                                } else if (!allies[index].isShielded) {
                                    if (allies[index].isInvincible) {
                                        allies[index].takeHit(0, 2);
                                    } else {
                                        allies[index].takeHit(damage, 2);
                                    }
                                    absorbed = 1;
                                    this.hitAlly = allies[index];
                                    // Move 63 also charges the ally whenever randomInt(10) comes
                                    // out below 3.
                                    if (fighter.kind == 63 && MMain.randomInt(10) < 3) {
                                        allies[index].setCharge(true, 15);
                                    }
                                    if (targetType == 1) {
                                        absorbed = 1;
                                        break;
                                    }
                                    hitX = resultX;
                                }
                            }
                        } else if (actor != null && kind != 0) {
                            // Actor hits: an invincible ally takes zero damage. A shielded one
                            // loses its shield and takes damage only from action types 3, 11 or 8
                            // while dungeonItems[5] is not 1. Either way it still becomes
                            // hitAlly and the target.
                            if (allies[index].isInvincible) {
                                allies[index].takeHit(0, 2);
                            } else if (allies[index].isShielded) {
                                if ((actor.actionType == 3 || actor.actionType == 11 || actor.actionType == 8) && GameDataTables.dungeonItems[5] != 1) {
                                    allies[index].setShield(false, 0);
                                    allies[index].takeHit(damage, 2);
                                }
                            } else {
                                // actor.hitEffect adds a side effect before the damage: 0 always
                                // charges, 2 charges when randomInt(15) is 0, 3 freezes
                                // while fuseTicks is positive, 4 always freezes, and 5
                                // and 6 clear state with dust or dash when randomInt(3) is 0.
                                if (actor.hitEffect == 0) {
                                    allies[index].setCharge(true, 10);
                                } else if (actor.hitEffect == 2) {
                                    if (MMain.randomInt(15) < 1) {
                                        allies[index].setCharge(true, 8);
                                    }
                                } else if (actor.hitEffect == 3) {
                                    if (actor.fuseTicks > 0) {
                                        allies[index].setFrozen(true, 3);
                                    }
                                } else if (actor.hitEffect == 4) {
                                    allies[index].setFrozen(true, 3);
                                } else if (actor.hitEffect == 5) {
                                    if (MMain.randomInt(3) < 1) {
                                        allies[index].resetAction();
                                        allies[index].spawnDust();
                                    }
                                } else if (actor.hitEffect == 6 && MMain.randomInt(3) < 1) {
                                    allies[index].setDash(true);
                                }
                                allies[index].takeHit(damage, 2);
                            }
                            // Action types 4, 12 and 1 leave absorbed at 0, so the attack also
                            // goes on to the board cells.
                            if (actor.actionType != 4 && actor.actionType != 12 && actor.actionType != 1) {
                                absorbed = 1;
                            } else {
                                absorbed = 0;
                            }
                            this.hitAlly = allies[index];
                            if (targetType == 1) {
                                break;
                            }
                            hitX = resultX;
                        }
                    }
                }
                index++;
            }
            // Cell pass for alive cells of owner 1 or 3. A cell in range replaces the ally x as
            // the result; if no cell is in range, the ally scan result stands.
            if (absorbed == 0) {
                for (int cellIndex = 0; cellIndex < buildingCount; cellIndex++) {
                    if (buildings[cellIndex].alive && (buildings[cellIndex].owner == 1 || buildings[cellIndex].owner == 3)) {
                        hitX = buildings[cellIndex].posX;
                        int cellWidth = buildings[cellIndex].width;
                        int inRange = 0;
                        // A fighter reaches a cell by horizontal overlap alone, except with move
                        // 71.
                        if (fighter != null && width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)
                                && fighter.kind != 71) {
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
                                    && actor.getY() > GameConstants.groundY - buildings[cellIndex].height) {
                                inRange = 1;
                            }
                        }
                        if (inRange != 0) {
                            int cellDamage = damage;
                            if (fighter != null) {
                                // Fighter subType 4 triples the damage on each cell, and actor
                                // action type 8 doubles it.
                                if (fighter.subType == 4) {
                                    cellDamage *= 3;
                                }
                            } else if (actor != null && actor.actionType == 8) {
                                cellDamage *= 2;
                            }
                            buildings[cellIndex].takeDamage(cellDamage, 2);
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
            // Monsters scan. Each kind below decides whether hitX is set, and the hit itself is
            // applied once hitX is not -1.
            int index = 0;
            while (true) {
                if (index >= monsterCount) {
                    resultX = hitX;
                    break;
                }
                if (monsters[index] != null && monsters[index].visible && monsters[index].kind != 21 && !monsters[index].renderer.hidden) {
                    int targetX = monsters[index].getX();
                    int targetY = monsters[index].getY();
                    int targetWidth = monsters[index].renderer.frameWidth;
                    // Mirror of the allies test: the monster's left edge less identity(30) must be
                    // no further than the attacker's right edge plus the reach, and the monster's x
                    // must be at least x minus the reach, with the same strict row band.
                    if (width / 2 + x + this.identity(reach) >= targetX - targetWidth / 2 - this.identity(30) && targetX >= x - this.identity(reach) && y - rowRange < targetY
                            && targetY < y + rowRange) {
                        byte kind = monsters[index].kind;
                        // Type 2 scans on after a hit: this monster's kind rules set hitX afresh, and
                        // the last hit's x stands when they do not.
                        int lastHitX = hitX;
                        hitX = -1;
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
                                // into its attack state.
                                if (kind == 68) {
                                    if (actor != null && (actor.actionType == 3 || actor.actionType == 11)) {
                                        monsters[index].enterAttack();
                                        hitX = targetX;
                                    } else {
                                        hitX = targetX;
                                    }
                                } else if (kind == 71) {
                                    if (fighter != null && fighter.mode == 6) {
                                        monsters[index].renderer.setTranslucent(true);
                                        hitX = targetX;
                                    }
                                } else {
                                    // For all other kinds, a fighter in mode 6 aborts the whole
                                    // call with -1 before this monster is damaged, even if earlier
                                    // monsters were already hit.
                                    if (fighter != null && fighter.mode == 6) {
                                        return -1;
                                    }
                                    hitX = targetX;
                                }
                            } else if (monsters[index].isShielded) {
                                if (actor != null) {
                                    if (actor.actionType == 3 || actor.actionType == 11) {
                                        monsters[index].setShield(false, 0);
                                        hitX = targetX;
                                    }
                                } else if (fighter != null && (fighter.kind == 17 || fighter.kind == 58)) {
                                    monsters[index].setShield(false, 0);
                                    hitX = targetX;
                                }
                            } else {
                                hitX = targetX;
                            }
                        } else if (monsters[index].actState == 0) {
                            if (fighter != null && (fighter.kind == 17 || fighter.kind == 58)) {
                                if (fighter.kind == 58) {
                                    absorbed = 0;
                                    hitX = targetX;
                                } else if (fighter.kind == 17) {
                                    hitX = targetX;
                                }
                            }
                        } else {
                            hitX = targetX;
                        }
                        if (hitX != -1) {
                            monsters[index].takeHit(damage, 2);
                            this.hitMonster = monsters[index];
                            this.hitMonsterX = targetX;
                            // Actor hits absorb unless action type is 1. One randomInt(15) roll is
                            // shared by the flags 2 charge and the flags 1 stun.
                            if (actor != null) {
                                if (actor.actionType == 1) {
                                    absorbed = 0;
                                } else {
                                    absorbed = 1;
                                }
                                int chance = MMain.randomInt(15);
                                if (actor.hitEffect == 0) {
                                    monsters[index].setCharge(true, 10);
                                } else if (actor.hitEffect == 2) {
                                    if (chance < 1) {
                                        monsters[index].setCharge(true, 8);
                                    }
                                } else if (actor.hitEffect == 1 && chance < 1) {
                                    monsters[index].setStun(true, 5);
                                }
                                // Kind reactions: 42 tries to dodge type-1 attacks, 46 heals by 50
                                // and shows king help 15 on type 11, and 75 enrages on types 1 and
                                // 11.
                                if (kind == 42) {
                                    if (actor.actionType == 1) {
                                        monsters[index].tryDodge();
                                    }
                                } else if (kind == 46) {
                                    if (actor.actionType == 11) {
                                        monsters[index].heal(50);
                                        GameView.setKingHelp(15);
                                    }
                                } else if (kind == 75 && (actor.actionType == 1 || actor.actionType == 11)) {
                                    monsters[index].enterRage();
                                }
                            } else {
                                // Fighter hits on monsters always absorb, so the cell pass is skipped
                                // afterwards.
                                absorbed = 1;
                            }
                            // Type 0 stops at the first unit hit; type 2 keeps scanning.
                            if (targetType == 0) {
                                resultX = hitX;
                                break;
                            }
                        } else {
                            hitX = lastHitX;
                        }
                    }
                }
                index++;
            }
            // Cell pass for alive cells of owner 2 or 3, reached only when nothing absorbed the
            // attack.
            if (absorbed == 0) {
                for (int cellIndex = 0; cellIndex < buildingCount; cellIndex++) {
                    if (buildings[cellIndex].alive && (buildings[cellIndex].owner == 2 || buildings[cellIndex].owner == 3)) {
                        hitX = buildings[cellIndex].posX;
                        int cellWidth = buildings[cellIndex].width;
                        int inRange = 0;
                        if (actor != null) {
                            // Actor type 3 also needs its y to be greater than groundY minus the
                            // cell height; other actor types need only the overlap.
                            if (actor.actionType == 3) {
                                if (width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)
                                        && actor.getY() > GameConstants.groundY - buildings[cellIndex].height) {
                                    inRange = 1;
                                }
                            } else if (width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2 && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)) {
                                inRange = 1;
                            }
                        }
                        // Fighters reach cells by overlap with any move except 18.
                        if (fighter != null && fighter.kind != 18 && width / 2 + x + this.identity(reach) >= hitX - cellWidth / 2
                                && cellWidth / 2 + hitX >= x - width / 2 - this.identity(reach)) {
                            inRange = 1;
                        }
                        if (inRange != 0) {
                            // Fighter subType 4 doubles the damage on each cell on this side,
                            // where the allies scan tripled it.
                            int cellDamage = damage;
                            if (fighter != null && fighter.subType == 4) {
                                cellDamage *= 2;
                            }
                            buildings[cellIndex].takeDamage(cellDamage, 2);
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
            // With checkCells set, the first alive cell of owner 1 or 3 whose right edge is at
            // or past x - maxGap wins; minGap plays no part for cells.
            for(int cellIndex = 0; cellIndex < buildingCount; cellIndex++)
            {
                if(buildings[cellIndex].alive && (buildings[cellIndex].owner == 1 || buildings[cellIndex].owner == 3))
                {
                    int cellRight = buildings[cellIndex].posX + buildings[cellIndex].width / 2;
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
            for(int enemyIndex = 0; enemyIndex < allyCount; enemyIndex++)
            {
                if(allies[enemyIndex] != null && allies[enemyIndex].visible && allies[enemyIndex].kind != 0)
                {
                    int enemyX = allies[enemyIndex].getX();
                    // Ally window runs from x - maxGap - 60 to x - minGap. Example: x 400, minGap
                    // 20 and maxGap 100 give 240 to 380, and an ally at 300 returns 100.
                    if(x - maxGap - 60 <= enemyX && enemyX <= x - minGap)
                    {
                        // Without checkCells, any active nonzero-kind ally in the window counts;
                        // with it, and no cell found, only kinds 18 and 19 count.
                        if(!checkCells)
                        {
                            distance = Math.abs(enemyX - x);
                            found = true;
                            break;
                        }
                        if(allies[enemyIndex].kind == 18 || allies[enemyIndex].kind == 19)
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

    public void resetFrameCaches() {
        // Resets the three slot counters and allocates three fresh slot tables of 20, 15 and 20
        // entries. Each byte buffer is filled with -1 to mark every slot free, and the old tables
        // are dropped.
        missileFrameCount = 0;
        allyFrameCount = 0;
        monsterFrameCount = 0;
        missileFrameCache = new Frame[20][];
        missileFrameIds = new byte[20];

        for(int k=0; k<20; k++)
            missileFrameIds[k] = -1;

        allyFrameCache = new Frame[15][];
        allyFrameIds = new byte[15];
        for(int k=0; k<15; k++)
            allyFrameIds[k] = -1;
        monsterFrameCache = new Frame[20][];
        monsterFrameIds = new byte[20];
        for(int k=0; k<20; k++)
            monsterFrameIds[k] = -1;
    }

    protected void setPhase(byte type)
    {
         // Does nothing when the phase is unchanged, so repeated calls never re-run the entry work
         // such as scoring, music or unit resets.
         if(phase != type) {
              phase = type;
             // Every phase change hides king help and restarts the blink timer before the
             // per-phase setup.
             kingHelpShown = false;
             kingHelpActive = false;
             kingHelpOffset = 0;
             blinkTimer = 0;
            // Phases 5 and 7 only raise their flag (7 also starts music 35) and return early.
            if (phase == 5){
                nextStageTicks = 1;
                return;
            }
           if (phase == 7){
                retryTicks = 1;
                soundPlayer.playSoundAtStreamVolume(35, false);
                return;
            }
            else if (phase == 3){
                // Phase 3 resets active monsters, clears introStage while viewRight is below enemyCastleX
                // and adds randomInt(3) + 10 to buildPoints when selection is below 4.
                for(int i = 0; i < monsterCount; i++)
                     if (monsters[i] != null && monsters[i].visible)
                          monsters[i].reset();
                if (viewRight < enemyCastleX)
                      introStage = 0;
                if (castleLevel < 4)
                      buildPoints += MMain.randomInt(3) + 10;
                resultPageTicks = 0;
                frameIndex =  0;
                setVib((byte)4);
                 soundPlayer.stopMusic();

            } else if (phase == 6){
                // Phase 6 resets active allies, loads guard frames, copies battleItems into
                // ownedItems, adds randomInt(3) + 3 to buildPoints when selection is below 4,
                // then refreshes layout and writes items.
                for(int i = 0; i < allyCount; i++)
                    if (allies[i] != null && allies[i].visible)
                        allies[i].reset();
                guardFrames = MMain.loadBitmapsFromNamesRange(GameResources.cntFiles, 0, 5);
                phaseTicks = 0;
                setVib((byte)4);
                for(int i = 0; i < battleItems.length; i++)
                    GameDataTables.ownedItems[i] = battleItems[i];
                if (castleLevel < 4)
                     buildPoints += MMain.randomInt(3) + 3;
                saveGame();
                 writeItems(true);
                 soundPlayer.stopMusic();

            } else if (phase == 4) {
                resultPage = 1;
                resultPageTicks = 1;
                if (gameMode == 0) {
                    // The time bonus shrinks as battleSeconds grows and reaches 0 at 240. Example:
                    // battleSeconds 200 gives (240 - 200) / 10 = 4. Nothing reads it.
                    timeBonus = battleSeconds >= 240
                            ? 0
                            : (240 - battleSeconds) / 10;
                } else {
                    timeBonus = 10;
                }
                shownScore = 0;
                // Points come from time under 300, three times rewardCoins and a flat 500, with a
                // floor of 500. Example: battleSeconds 200 and battleDifficulty 1 give 300 + 600 + 500 =
                // 1400.
                earnedPoints = battleSeconds >= 300
                        ? 0
                        : (300 - battleSeconds) * 3;
                rewardCoins = MMain.battleDifficulty * 100 + 100;
                earnedPoints = earnedPoints + (rewardCoins * 3);
                earnedPoints = earnedPoints + 500;
                if (earnedPoints < 500)earnedPoints = 500;
                if (gameMode == 0) {
                    // Coin count is earnedPoints / 100 capped at 30 (1400 gives 14), then
                    // randomInt(6) and missionReward are added before addStat records it.
                    rewardCoins = earnedPoints / 100 > 30 ? 30 : earnedPoints / 100;
                } else {
                    rewardCoins = 5;
                }
                rewardCoins = rewardCoins + MMain.randomInt(6);
                stars = 1;
                // Boss waves give 3 stars below 300 and 2 below 360. Other waves use 180 and 210
                // plus stageId / 2, so stageId 40 moves the limits to 200 and 230.
                if (bossWave) {
                    if (battleSeconds < 300)
                        stars = 3;
                    else if (battleSeconds < 360)
                        stars = 2;
                } else {
                    if (battleSeconds < 180 + stageId / 2)
                        stars = 3;
                    else if (battleSeconds < 210 + stageId / 2)
                        stars = 2;
                }
                if (missionActive) {
                    if (missionType == 0) {
                        // missionResult 2 means the target was met: at least missionTarget points, at
                        // most missionTarget as battleSeconds, or at least missionTarget in monstersKilled.
                        missionResult = (byte) (missionTarget <= earnedPoints ? 2 : 3);
                    } else if (missionType == 1) {
                        missionResult = (byte) (missionTarget >= battleSeconds ? 2 : 3);
                    } else {
                        missionResult = (byte) (missionTarget <= monstersKilled ? 2 : 3);
                    }
                }
                rewardCoins = rewardCoins + missionReward;
                addStat((byte) 4, rewardCoins);

                if ((gameMode == 0) ) {
                       if (stageRecord[4] > 0)
                       {
                            // Any positive value other than 0x10 opens page 0 and stores the kind
                            // in both ownedUnits[i + 1] and benchSlots[1 + i] for the first
                            // matching index; with no match nothing is stored.
                            if (stageRecord[4] != 0x10) {
                                 resultPage = 0;
                                 resultPageTicks = 1;
                               for(int i = 0; i < GameDataTables.recruitKinds.length; i++)
                                    if (GameDataTables.recruitKinds[i] == stageRecord[4]){
                                         benchSlots[1 + i] = GameDataTables.ownedUnits[i + 1] = stageRecord[4];
                                         break;
                                    }
                            }
                           else
                           {
                               // Value 0x10 opens reward panel 4 with rewardTimer set to 0x10 and
                               // no reward pending.
                               resultPage = 4;
                             resultPageTicks = 1;
                             rewardTimer = 0x10;
                             rewardPending = false;
                            }
                        }
                      else if (chapterBossStage) {
                          resultPage = 0;
                          resultPageTicks = 1;
                          soundPlayer.playSoundAtStreamVolume(22, false);
                      }
                }
                else if ((gameMode == 2 || gameMode == 4)&& itemSpawnId > -1) {
                    // In king modes 2 and 4, a pending item id is marked as 1 in dungeonItems and
                    // saved at once.
                    GameDataTables.dungeonItems[itemSpawnId] = 1;
                      writeItems(true);
                }
            }
            else if (phase == 11){
                missionResult = 0;
                missionIntroTicks = 0;
                // Timer captions show minutes and seconds without padding. Example: missionTarget 125
                // becomes "2 : 5" after strInfo[3].
                if (missionType == 1)
                    caption = new StringBuilder().append(strInfo[3]).append(Integer.toString(missionTarget / 60)).append(" : ").append(Integer.toString(missionTarget % 60)).toString();
                else if (missionType == 0)
                    caption = new StringBuilder().append(strInfo[2]).append(Integer.toString(missionTarget)).toString();
                else caption = new StringBuilder().append(strInfo[4]).append(Integer.toString(missionTarget)).toString();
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

        byte[] frames = GameDataTables.characterStats[type];
        int spawnX;
        // An x of -1 places the spawn at playerCastleX plus three times attackPower for the type.
        if (xPos == -1) {
            spawnX = playerCastleX + attackPower[type] * 3;
        } else {
            spawnX = xPos;
        }
        if (yPos == -1) {
            // A y of -1 staggers spawns over five lanes below groundY using allyCount % 5.
            yPos = GameConstants.groundY + allyCount % 5 * this.identity(4);
        }
        for(int i = 0; i < slotUnitCounts.length; i++) {
            if (deck[i] == type) {
                slotUnitCounts[i]++;
            }
        }
        // First reuses an inactive pooled ally of the same kind. That path returns early, so it
        // skips the spawn sound and leaves allyCount unchanged.
        for(int i = 0; i < allyCount; i++) {
            if (allies[i] == null || allies[i].visible || allies[i].kind != type) {
                continue;
            }
            allies[i].startMove(spawnX, yPos, type);
            allies[i].applyStats(state);
            if (type == 16 || type == 17) {
                activateHero(type, i);
            }
            return;
        }
        // Otherwise the first null slot among the first 100 gets a new Unit built from the frames
        // just loaded for its kind, using the last animator at animatorCount - 1.
        for(int i = 0; i < 100; i++) {
            if (allies[i] != null) {
                continue;
            }
            currentSprites = getCharacterFrames((byte) 1, type);
            addAnimator(currentSprites, 0, false, true, 0);
            allies[i] = new Unit(this, animations[animatorCount - 1], GameDataTables.characterAnimations[type], debrisFrames, type, frames, i);
            allies[i].startMove(spawnX, yPos, type);
            allies[i].applyStats(state);
            allies[i].loadEffects();
            // A non-negative frames[2] names a part to attach. Type 19 swaps it for part 0x27 when
            // dungeonItems[0] is 1, and type 12 for 0x29 when dungeonItems[2] is 1.
            if (frames[2] >= 0) {
                byte partId = frames[2];
                if ((type == 19) && (GameDataTables.dungeonItems[0] == 1))
                       partId = 0x27;
                   else
                if ((type == 12) && (GameDataTables.dungeonItems[2] == 1))
                      partId = 0x29;
                byte[] partFrames = GameDataTables.missileData[partId];
                currentSprites = getMissileFrames((byte) 0, partId);
                allies[i].initMissiles(currentSprites, partFrames, GameDataTables.missileArcs[partId], getBitmaps(partFrames[5]));
            }
            if ((type == 16 || type == 17)) {
                activateHero(type, i);
            }
            else  if (type == 0)
                     minersSpawned ++;
            currentSprites = null;
            System.gc();
            // New allies fill the lowest null slot, so allyCount grows by one per creation and
            // bounds every later scan of allies.
            allyCount++;
            break;
        }
         // For types below 21, unitSounds holds triples: entry 0 is the sound, and entry 2 plays
         // it when randomInt(10) is below it. The sound is panned from the xPos argument as
         // passed.
         int soundIndex = type * 3;

          if (type < 21)
             if (soundIndex >= 0 && MMain.randomInt(10) < GameDataTables.unitSounds[soundIndex + 2])
                 soundPlayer.playSoundEffect(GameDataTables.unitSounds[soundIndex], MMain.volumeAtX(xPos));
    }

    /*
     * Sets up and runs a battle scene. onEnter resets state, picks the level id and difficulty from
     * gameMode and MMain's static input fields, and loads every bitmap set. It then builds fixed pools
     * of waves, effects, spins and item drops before calling resetFrameCaches and initLevel.
     * spawnMonster first reuses an invisible monster of the same type and otherwise builds a BossUnit
     * in the first empty monster slot. The pool methods take the first entry that is not alive and
     * drop the request when all ten are busy.
     */
	/**
	 * Indexed in parallel with heroSkillMinLevels and heroSkillCooldowns; activateHero writes 1, 0 and
	 * false into entry i once its threshold is reached.
	 */
	static final int[] heroSkillUnlocked;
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
	 * Temporary frames passed to addAnimator; spawnMonster sets it back to null after building a
	 * monster.
	 */
	Frame[] queuedSprites;
	MMain main;
	/**
	 * spawnMonster hands animations[animatorCount - 1] to a new BossUnit, so it must be at least 1
	 * whenever a monster is built.
	 */
	int animatorCount;
	int frameCounter;
	int dungeonFloor;
	int heroType;
	int auxCounter;
	int itemsDropped;
	/**
	 * Set to 1 when activateHero shows a hero's king help on stage 16; nothing reads it.
	 */
	int helpState;
	boolean finished;
	/**
	 * Loop bound for reusing monsters and for applyEffectToRange; it grows by one per newly built
	 * monster.
	 */
	int monsterCount;
	Bitmap[] uiIcons;
	Bitmap[] bldFrames;
	int heroIndex;
	BossUnit activeMonster;
	Unit activeUnit;
	Fighter fighter;
	WaveSprite[] waves;
	SpinSprite[] spins;
	BallSprite[] itemDrops;
	Bitmap[] basicMonsterFrames;
	Bitmap[] bufFrames;
	Bitmap[] specialMonsterFrames;
	Bitmap[] heavyMonsterFrames;
	Bitmap[] extraMonsterFrames;

	/**
	 * Activates the chosen hero with a shield picked by its kind and dungeonItems[5]: 650 or 500
	 * for hero 16, and 900 or 700 for hero 17.
	 */
	public void activateHero(final byte type, final int unitIndex) {
		this.heroType = type;
		this.heroIndex = unitIndex;

		if (type == 16) {
			allies[heroIndex].setShield(true,
					GameDataTables.dungeonItems[5] != 0 ? 650 : 500);
			// unlock every skill whose threshold the hero's level has reached
			for (int i = 0; i < heroSkillMinLevels.length; ++i) {
				// The test uses <=, so a threshold of 3 with a hero level of 3 unlocks.
				if (heroSkillMinLevels[i] <= GameDataTables.unitKindLevels[type]) {
					heroSkillUnlocked[i] = 1;
					heroSkillCooldowns[i] = 0;
					heroSkillActive[i] = false;
				}
			}
		} else {
			allies[heroIndex].setShield(true,
					GameDataTables.dungeonItems[5] != 0 ? 900 : 700);
		}
		// Only on stage 16, a help message is chosen (5 for hero 16, otherwise 13) and helpState
		// becomes 1.
		if (stageId == 16) {
			if (type == 16) {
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
			y = GameConstants.groundY - 200 + MMain.randomInt(3) * 10;
		}

		// reuse an idle monster of the same type if there is one
		for (int i = 0; i < this.monsterCount; ++i) {
			if (this.monsters[i] != null && !this.monsters[i].visible
					&& this.monsters[i].kind == type) {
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
				final byte[] definition = GameDataTables.characterStats[type];
				this.queuedSprites = getCharacterFrames((byte) 2, type);
				addAnimator(queuedSprites, 0, false, true, 0);

				// Picks the frame set by type: 54 and 56 use special frames, 50 to 53 and 66 use
				// group frames, 49, 55 and 65 use heavy frames, and all others use basic frames.
				if (type == 54 || type == 56) {
					this.monsters[j] = new BossUnit(this, this.animations[this.animatorCount - 1],
							GameDataTables.characterAnimations[type], this.specialMonsterFrames, type, definition, j);
				} else if ((50 <= type && type <= 53) || type == 66) {
					this.monsters[j] = new BossUnit(this, this.animations[this.animatorCount - 1],
							GameDataTables.characterAnimations[type], this.groupMonsterFrames, type, definition, j);
				} else if (type == 49 || type == 55 || type == 65) {
					this.monsters[j] = new BossUnit(this, this.animations[this.animatorCount - 1],
							GameDataTables.characterAnimations[type], this.heavyMonsterFrames, type, definition, j);
				} else {
					this.monsters[j] = new BossUnit(this, this.animations[this.animatorCount - 1],
							GameDataTables.characterAnimations[type], this.basicMonsterFrames, type, definition, j);
				}
				this.monsters[j].loadEffects();

				// A non-negative definition[2] is a trap index; the shared trap row's byte 2 is
				// overwritten with this monster's slotIndex before initMissiles.
				if (definition[2] >= 0) {
					final byte trapIndex = definition[2];
					final byte[] trapDefinition = GameDataTables.missileData[trapIndex];
					this.queuedSprites = getMissileFrames((byte) 0, trapIndex);
					addAnimator(queuedSprites, 0, false, true, 0);
					trapDefinition[2] = (byte) this.monsters[j].slotIndex;
					this.monsters[j].initMissiles(this.queuedSprites, trapDefinition,
							GameDataTables.missileArcs[trapIndex],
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
	public void onEnter(final int requestedLevel) {
		int level = 0;
		this.frameCounter = 0;
		this.phase = 1;
		this.finished = false;
		this.soundPlayer.stopMusic();
		this.initBattle();
		// -1 means the level comes from MMain: mode 2 caps dungeonFloor at 55 once it reaches 60, so 42
		// gives stageId 142 and 75 gives 155.
		if (requestedLevel == -1) {
			if (GameScene.gameMode == 0) {
				this.stageId = MMain.stagesCleared;
				this.difficultyLevel = MMain.battleDifficulty;
			} else if (GameScene.gameMode == 1) {
				this.stageId = 0;
				this.difficultyLevel = 2;
			} else if (GameScene.gameMode == 2) {
				if (MMain.dungeonFloor >= 60) {
					level = 55;
				} else {
					level = MMain.dungeonFloor;
				}
				this.stageId = 100 + level;
				this.dungeonFloor = level;
			}
		} else if (GameScene.gameMode == 3) {
			this.stageId = requestedLevel;
		} else if (GameScene.gameMode == 4) {
			this.stageId = requestedLevel + 100;
			this.dungeonFloor = requestedLevel;
		}
		this.deck[0] = 0;
		for (int i = 1; i < this.deck.length; ++i) {
			this.deck[i] = -1;
		}
		// The queue holds only the miner of entry 0 again, so one bought unit starts a battle.
		this.deckCount = 1;
		this.castleLevel = MMain.castleLevel;
		this.bldFrames = MMain.loadBitmapsNumbered("ui_bld", 15);
		this.panelFrames = MMain.loadBitmapsFromNames(GameResources.uiFiles);
		this.waves = new WaveSprite[10];

		final Bitmap[] waveBitmaps = MMain.loadBitmapsFromNames(GameResources.waveEffectFiles);
		for (int i = 0; i < 10; ++i) {
			this.waves[i] = new WaveSprite(waveBitmaps);
		}
		this.effects = new SpriteEffect2[10];
		final Bitmap[] effectBitmaps = MMain.loadBitmapsFromNames(GameResources.effectFiles);
		for (int i = 0; i < 10; ++i) {
			this.effects[i] = new SpriteEffect2(effectBitmaps);
		}
		this.spins = new SpinSprite[10];
		final Bitmap[] spinBitmaps = MMain.loadBitmapsFromNames(GameResources.befFiles);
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
		this.markerFrames = MMain.loadBitmapsFromNames(GameResources.markerEffectFiles);
		this.specialMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.cpFileGroups[0]);
		this.basicMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.cpFileGroups[1]);
		this.groupMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.cpFileGroups[4]);
		this.heavyMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.cpFileGroups[2]);
		// The fifth cp group is the debris of the player units and the boss (set 0 of getBitmaps).
		this.debrisFrames = this.extraMonsterFrames = MMain.loadBitmapsIndexed(GameResources.cpFiles, GameDataTables.cpFileGroups[3]);
		this.bufFrames = MMain.loadBitmapsFromNames(GameResources.bufFiles);
		// The battle's own images: bars 0-1 (Building), HUD frames 2-4, spinner arm 30, panel 35-38.
		this.uiImages = this.uiFrames = MMain.loadBitmapsNumbered("ui_ui", 39);
		this.suFrames = MMain.loadBitmapsNumbered("ui_su", 39);
		// Eleven icons: eight gm images at 0 to 7 (the pause list, two a row), then the three mui
		// panel images at 8 to 10.
		this.iconImages = this.uiIcons = new Bitmap[11];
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
		this.itemDrops = new BallSprite[6];
		for (int i = 0; i < 6; ++i) {
			// Item drop i takes its frame count from itemShopTable[i * 3].
			this.itemDrops[i] = new BallSprite(this,
					MMain.loadBitmapsFromNamesRange(GameResources.itemFiles[i], 0, GameDataTables.itemShopTable[i * 3]));
		}

		// ownedUnits must have no more than nine entries, or benchSlots overflows.
		for (int i = 0; i < GameDataTables.ownedUnits.length; ++i) {
			if (GameDataTables.ownedUnits[i] > 0) {
				this.benchSlots[i] = GameDataTables.ownedUnits[i];
			}
		}
		// Runs only after every asset and pool exists, since level setup may use them.
		this.resetFrameCaches();
		this.initLevel();
	}

	/**
	 * Refuses when that item's drop is still visible or the use limit is reached; otherwise it
	 * starts the sprite at ground level, counts the use and plays sound 28.
	 */
	public void dropItem(final int index, final int x) {
		int limit;
		if (GameScene.gameMode == 0) {
			limit = 10;
		} else {
			limit = 5;
		}
		if (this.itemDrops[index].visible) {
			return;
		}
		if (this.itemsDropped >= limit) {
			return;
		}
		this.itemDrops[index].start((byte) index, x, GameConstants.groundY);
		++this.itemsDropped;
		soundPlayer.playSoundAtStreamVolume(28, false);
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
	 * Side 1 targets allies and any other side targets monsters; paused or invisible fighters are
	 * skipped.
	 */
	public void applyEffectToRange(final int centerX, final int width, final byte side, final byte effect) {
		final int count = (side == 1) ? this.allyCount : this.monsterCount;
		for (int i = 0; i < count; ++i) {
			Fighter fighter;
			if (side == 1) {
				fighter = this.allies[i];
			} else {
				fighter = this.monsters[i];
			}
			if (fighter != null) {
				if (fighter.visible && !fighter.renderer.hidden) {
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
							fighter.setPoisoned(true, 3);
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


    /*
     * Sets up and runs one battle stage. initLevel reads the stage's byte record from
     * MMain.loadStageRecord and builds everything the stage needs: a Building for each used layout row,
     * three trap actors, an optional boss, pre-placed units and an optional bonus round. startRound
     * then sets the king stats for the current mode from stageSettings, resets the round counters,
     * spawns the opening wave and loads the reward overlays. It reads stageRecord and enemyCastleX, so
     * initLevel must run first. During play, canSummon and tryPlaceUnit decide whether budget can be
     * spent on a spawnTimers slot, addAnimator appends to a fixed animator array, launchEffect
     * reuses a bullet pool and updateDialogState steps a small dialog state machine.
     */

	/**
	 * Static, so every scene sees the same value. Values 2 and 4 select the dungeonFloor-based stage
	 * records and the periodic boss; the others use stageId. It also indexes stageSettings, so it
	 * must stay within 0..5.
	 */
	static byte gameMode;
	/**
	 * One row per gameMode. startRound uses column 0 as playerMinerIncome and enemyMinerIncome, column 1 plus castleLevel*4
	 * as unitCap, and column 2 as playerSpawnRate. For example, gameMode 1 with castleLevel 1 gives 30, 23
	 * and 3.
	 */
	static final int[][] stageSettings = { { 20, 14, 1 }, { 30, 19, 3 },
			{ 30, 19, 3 }, { 25, 14, 2 }, { 30, 19, 3 }, { 20, 14, 1 } };


	/**
	 * Static and shared by all scenes; initLevel clears every entry when a stage starts.
	 */
	static final boolean[] heroSkillActive;


	Bitmap bannerImage;
	Bitmap[] iconSprites;
	Bitmap buildingImage;
	Bitmap[] rewardImages;
	Frame[] tempFrames;
	/**
	 * Stage record from loadStageRecord. Byte 0 is the world and message index, 1 the king level
	 * and 2 the theme. Byte 3 is an enemyWaves index, or -1 for none. Byte 4 is the unit kind the
	 * stage rewards (16 offers heroes 16 and 17), 5 a buildingLayouts index and 6 a
	 * monsterPlacements index, or -1 for none.
	 */
	byte[] stageRecord;
	MMain mainActivity;
	int spawnCount2;
	int deathCount;
	int helpCount;
	int moneyBonus;
	/**
	 * Capacity of animations, set to 800 in initLevel; addAnimator stops adding once animatorCount
	 * reaches it.
	 */
	int animatorCapacity;
	int spawnCount6;
	int spawnIndex;
	int msgIndex;
	byte worldIndex;
	byte kingLevel;
	byte themeIndex;
	int frameCount2;
	int turnCounter;
	/**
	 * spawnX as the layout's enemy castle row sets it; spawnActor later reuses spawnX, and this
	 * copy is never read.
	 */
	int layoutSpawnX;
	/**
	 * Heroes (kinds 16 and 17) walk right until this x and then turn back.
	 */
	int heroTurnX;
	int enemyCastleCell;
	int rowHeight;
	/**
	 * One byte per board row. A -1 marks an empty row; any other value is a buildingData id.
	 */
	byte[] layout;
	int shakeTicks;
	int lastBossWave;
	boolean flagP;
	boolean confirmed;
	boolean highlight;
	/**
	 * Five bytes per step, which is why waveScriptSteps is its length divided by 5.
	 */
	byte[] waveScript;
	byte waveScriptSteps;
	int unitsOnField;
	int pendingA;
	int itemSpawnTime;
	int pendingWave;
	byte battleFlag;
	byte rewardKind;
	int lostCount;
	int poolTimer;
	char[] rewardTipText;
	char[] rewardThanksText;
	boolean tapEventAvailable;
	int tapEventPower;
	int barrageTicks;
	int tapEventTicks;
	int statusPanelCount;
	byte dialogState;
	byte dialogNext;
	int dialogDelay;
	boolean skipRequested;
	boolean showPanel;
	boolean bossMusicCue;
	boolean battleMusicOn;
	SpriteAnimator previewAnimator;
	int stunTimer;
	int bossCount;
	/**
	 * Set from difficultyLevel in initLevel and reduced by tryPlaceUnit for ids below 21.
	 */
	int playerBudget;
	int enemyBudget;
	int playerMinerIncome;
	int enemyMinerIncome;
	boolean isBossFight;
	StatusPanel[] statusPanels;
	Bitmap[] unitBitmaps;
	int animTick = 0;
	/**
	 * Counts that allyRemoved decrements, one per deck entry; startRound sets them back
	 * to 0.
	 */
	final byte[] slotUnitCounts = { -1, -1, -1, -1, -1 };

	/**
	 * Draws six copies of uiImages[30], set 60 degrees apart around (x, y). The whole fan turns 5
	 * degrees per tick of stateTicks % 12, so it spans 0..55 degrees and then wraps to 0, which
	 * lines up with the next arm. At stateTicks 14 the arms sit at 10, 70 and so on up to 310
	 * degrees.
	 */
	public void drawSpinner(Canvas canvas, int x, int y) {
		if (uiImages != null) {
			int centerX = MMain.screenWidth / 2 - uiImages[30].getWidth() / 2 + identity(140);
			int centerY = MMain.screenHeight / 2 - uiImages[30].getHeight() / 2;

			animTick++;
			int shift = (stateTicks % 12);
			for (int i = 0; i < 6; i++) {
				// The rotation is added to the canvas's scale, and save and restore keep it from
				// leaking into later drawing.
				canvas.save();
				matrix.reset();
				matrix.postRotate(i * 60 + shift * 5, x, y);
				canvas.concat(matrix);
				Painter.drawBitmapAlpha(canvas, x + identity(20), y
						- uiImages[30].getHeight() / 2, uiImages[30], 200);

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
				// MMain.lastFreeGoldTime holds the clock stamp written in case 2, so this branch needs
				// waveTimer to reach that stamp plus 3600.
				if (waveTimer >= MMain.lastFreeGoldTime + 3600) {
					dialogState = 1;
					// The delay is ten times one more than MMain.randomInt(5); case 2 records it
					// through addStat.
					dialogDelay = (MMain.randomInt(5) + 1) * 10;
				} else {
					dialogState = 3;
					dialogNext = 2;
				}
				break;
			case 1:
				break;
			case 2:
				// Stamps MMain.lastFreeGoldTime from the clock for case 0 to compare against, then
				// persists the stat, options and game before resetting.
				MMain.lastFreeGoldTime = MMain.currentTimeSeconds();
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
	 * A counted unit counts toward lostCount and frees one unit from the unitsOnField tally, which
	 * canSummon compares with unitCap. Every deck entry equal to unitType has its slotUnitCounts
	 * counter decremented, so duplicates each lose one.
	 */
	public void allyRemoved(boolean countedUnit, byte unitType) {
		if (countedUnit) {
			lostCount++;
			unitsOnField--;
		}
		for (int i = 0; i < slotUnitCounts.length; i++)
			if (deck[i] == unitType)
				slotUnitCounts[i]--;
	}

	/**
	 * Appends a new animator at animatorCount. Once animatorCount reaches animatorCapacity the call does nothing,
	 * and animatorCount stays where it is.
	 */
	public void addAnimator(Frame[] frames, int startFrame, boolean loop, boolean recall, int layer) {
		if (animatorCount < animatorCapacity) {
			animations[animatorCount] = new SpriteAnimator(frames, startFrame, loop, animatorCount, recall, layer);
			animatorCount++;
		}
	}

	/**
	 * Resets the per-stage counters and pools, loads the stage record, and builds the traps,
	 * board, boss, status panels, pre-placed units and bonus round in that order. Later steps
	 * depend on values set earlier, such as themeIndex, playerCastleX and enemyCastleX.
	 */
	protected void initLevel() {
		phase = 0;
		soundPlayer.stopMusic();
		spawnCount2 = 0;
		moneyBonus = 0;
		animatorCapacity = 0;
		spawnCount6 = 0;
		animatorCount = 0;
		spawnIndex = 0;
		waveIndex = 0;
		deathCount = 0;
		helpCount = 0;
		minersSpawned = 0;
		introTicks = 0;
		paused = false;
		finished = false;
		kingHelpShown = false;
		showPanel = false;
		highlight = false;
		castleBuildTicks = 0;
		frameCount2 = 0;
		turnCounter = 0;
		itemsDropped = 0;
		shakeTicks = 0;
		phaseTicks = 0;
		itemSpawnTime = 0;
		heroType = -1;
		heroIndex = -10;
		armedItem = -1;
		poolTimer = 0;
		blinkTicks = 0;
		pendingWave = 0;
		pendingA = 0;
		battleSeconds = 0;

		hitAlly = null;
		hitMonster = null;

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

		for (int i = 0; i < this.spawnTimers.length; i++) {
			spawnTimers[i] = 0;
		}

		for (int i = 0; i < GameScene.heroSkillCooldowns.length; i++)
			GameScene.heroSkillCooldowns[i] = 0;

		for (int i = 0; i < GameScene.heroSkillActive.length; i++)
			GameScene.heroSkillActive[i] = false;

		// Marks the first 20 twinkleSprites entries dead; the pool must hold at least 20.
		for (int i = 0; i < 20; i++)
			twinkleSprites[i].alive = false;

		shakeType = -1;
		
		// Modes 2 and 4 load their record by dungeonFloor with flag 1; the other modes load by stageId
		// with flag 0.
		if(gameMode == 2 || gameMode == 4)
			stageRecord = MMain.loadStageRecord(dungeonFloor, 1);
		else
			stageRecord = MMain.loadStageRecord(stageId, 0);
		
		msgIndex = worldIndex = stageRecord[0];
		kingLevel = stageRecord[1];
		themeIndex = stageRecord[2];
		// With -1, waveScript and waveScriptSteps keep their earlier values. A 20-byte pattern gives
		// waveScriptSteps 4.
		if (stageRecord[3] != -1) {
			byte mapIndex = stageRecord[3];
			waveScript =  GameDataTables.enemyWaves[mapIndex];
			waveScriptSteps = (byte) (waveScript.length / 5);
		}

		animatorCapacity = 800;
		animations = new SpriteAnimator[animatorCapacity];
		monsters = new BossUnit[100];
		monsterCount = 0;
		allies = new Unit[100];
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

		barrageMissiles = new Actor[3];
		// Each of the three actors gets its own animator, queued just before it and read back
		// through animatorCount - 1.
		for (int i = 0; i < 3; i++) {
			addAnimator(MMain.createCenteredSprite("msl" + mslIndex), 0, false,
					false, 0);
			barrageMissiles[i] = new Actor(this,
					animations[animatorCount - 1],
					GameDataTables.missileData[mslIndex],
					GameDataTables.missileArcs[mslIndex],
					getBitmaps(GameDataTables.missileData[mslIndex][5]),
					GameDataTables.missileData[mslIndex][2]);
		}

		weatherType = -1;

		for (int i = 0; i < 20; i++)
			snowSprites[i].alive = false;

		// Themes not listed leave weatherType at -1.
		if (themeIndex == 1)
			weatherType = 0;
		else if (themeIndex == 4 || themeIndex == 6 || themeIndex == 11)
			weatherType = 1;
		else if (themeIndex == 7)
			weatherType = 2;
		else if (themeIndex == 9)
			weatherType = 3;

		layout = GameDataTables.buildingLayouts[stageRecord[5]];

		buildingCount = 0;
		// The first pass counts the used rows to size buildings. After that, buildingCount is reset
		// and reused as the write index.
		for (int i = 0; i < layout.length; i++) {
			if (layout[i] != -1)
				buildingCount++;
		}
		
		buildings = new Building[buildingCount];
		
		playerCastleCell = 0;
		enemyCastleCell = buildingCount - 1;
		buildingCount = 0;
		// Rows are spaced 426 apart, so a row's position is rowHeight * row.
		rowHeight = 426;
		int offset = 0;

		for (int row = 0; row < layout.length; row++) {
			if (layout[row] != -1) {
				int spriteId = (int) layout[row];
				// Row 0 and sprite 5 are shifted by castleLevel to pick a variant entry in buildingData.
				if (row == 0 || spriteId == 5) {
					spriteId += castleLevel;
				}
				byte[] layoutData = GameDataTables.buildingData[spriteId];
				buildingImage = MMain.loadBitmap(GameResources.bldFiles[layoutData[3]]);

				if (layoutData[0] == 0) 
				{
					if (layoutData[1] == 1) {
						// A type-0 row with subtype 1 sets playerCastleX; for example, row 1 gives 426 +
						// 240 = 666.
						offset = playerCastleX = rowHeight * row + 240;
					} else if (layoutData[1] == 2) {
						// Layouts with more than 7 rows place the anchor from the screen width.
						// With a width of 800, modes 2 and 4 get spawnX 1800 and enemyCastleX 2200, and
						// the other modes get 1600 and 2000.
						if (layout.length > 7) {
							if (gameMode == 2 || gameMode == 4) {
								layoutSpawnX = spawnX = MMain.screenWidth * 2 + MMain.screenWidth / 4;
								offset = MMain.screenWidth * 2 + MMain.screenWidth / 4 + MMain.screenWidth / 2;
								enemyCastleX = offset;
							} else {
								layoutSpawnX = spawnX = MMain.screenWidth * 2;
								offset = MMain.screenWidth * 2 + MMain.screenWidth / 2;
								enemyCastleX = offset;
							}
							
						} else {
							// For shorter layouts the position comes from the row: row 6 gives
							// spawnX 2556 and enemyCastleX 2316.
							layoutSpawnX = spawnX = (rowHeight * row);
							
							enemyCastleX = offset = (rowHeight * row - 240);
						}
						
						// Modes 0, 1 and 3 set heroTurnX 100 before the enemy castle; the others use
						// rowHeight * 7 - 100, which is 2882.
						if(gameMode == 0 || gameMode == 3 || gameMode == 1)
							heroTurnX = enemyCastleX - 100;
						else
							heroTurnX = (rowHeight * 7 - 100);
					}
				} else {
					offset = rowHeight * row;
					
					if(layoutData[0] == 5)
						heroTurnX = offset - 100;
				}
				buildings[buildingCount++] = new Building(this, buildingImage, layoutData, 
						offset, 
						attackBitmaps,
						(byte)spriteId);
				
				// Clears the field once the Building holds the bitmap, so the next row loads a
				// fresh one.
				buildingImage = null;
				
				byte layoutIndex = layoutData[4];
				if (layoutIndex >= 0) {
					tempFrames = getMissileFrames((byte) 0, layoutIndex);
					buildings[buildingCount - 1].loadTower(tempFrames, 
							GameDataTables.missileData[layoutIndex],
							GameDataTables.missileArcs[layoutIndex], 
							getBitmaps(
							GameDataTables.missileData[layoutIndex][5]));
				}
			}
			// Every branch that uses offset assigns it first, except a type-0 row whose subtype is
			// neither 1 nor 2. That row passes on the previous value plus one.
			offset++;
		}

		viewRight = MMain.screenWidth;
		// The camera starts at the left end. The intro pan moves at the speed of a swipe and turns
		// once the view's right edge is 240 past the enemy castle, as spawnX is for most layouts.
		cameraOffset = 0;
		scrollSpeed = MMain.screenWidth;
		maxScroll = enemyCastleX + 240;
		// The enemy castle's screen x, moved by slideBoard like the sprites, for updateEnemySpawnHaste.
		startX = enemyCastleX;
		hitMonsterX = 0;
		// Shop items unlock with the story progress (itemShopTable: stages 4, 9, 15 and 20).
		shopMenuIndex = MMain.stagesCleared;
		// Monsters dodge back to the right only while left of the enemy castle.
		rightLimit = enemyCastleX;
		introStage = -1;
		chapterBossStage = false;
		confirmed = true;

		bossWave = false;
				
		if (gameMode != 2 && gameMode != 4) {
			// chapterBosses holds pairs of (stageId value, monster id). The first match spawns that
			// boss, with the pair index as its offset.
			for (int i = 0; i < GameDataTables.chapterBosses.length / 2; i++) {
				if (GameDataTables.chapterBosses[i * 2] == stageId) {
					chapterBossStage = true;
					bossWave = true;
					spawnMonster(GameDataTables.chapterBosses[i * 2 + 1], i);
					break;
				}
			}
			
			
			statusPanelCount = 0;
			statusPanels = null;

			System.gc();

			byte[] choices = null;
			
			// When stageId matches a newMonsterStages entry, the matching newMonsterIds list gives one
			// StatusPanel per choice. With no match, statusPanelCount stays 0 and statusPanels stays null.
			for (int i = 0; i < GameDataTables.newMonsterStages.length; i++) {
				if (stageId == GameDataTables.newMonsterStages[i]) {
					choices = GameDataTables.newMonsterIds[i];
					statusPanelCount = choices.length;
					statusPanels = new StatusPanel[statusPanelCount];
					break;
				}
			}

			for (int i = 0; i < statusPanelCount; i++) {

				byte monsterKind = choices[i];
				statusPanels[i] = new StatusPanel(i, monsterKind, MMain.loadBitmap("mon_m"
						+ monsterKind + "_0"),
						uiImages[35],
						uiImages[36],
						uiImages[37],
						uiImages[38]

				);

			}

		} 
		else {

			// In modes 2 and 4 a boss appears every tenth entry, when dungeonFloor is 9, 19, 29 and
			// so on. bossWave is set even if msgIndex matches none of the cases.
			if ((dungeonFloor + 1) % 10 == 0) {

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
		// type minus 49. For example, with enemyCastleX 2316, playerCastleX 666 and divisor 10, the step is
		// 165, so starting step 2 puts unit i at 996 + 165i plus ten times randomInt(5).
		byte[] places = stageRecord[6] != -1 ? GameDataTables.monsterPlacements[stageRecord[6]] : null;
		
		if (places != null) {

			int count = places.length - 2;
			int step = (enemyCastleX - playerCastleX) / places[0];

			for (int i = 0; i < count; i++) {

				byte typ = (byte) (places[i + 2] + 49);

				int y;

				// Type 49 gets a fourth argument that cycles through five values via i % 5. Type
				// 71 uses playTop, and every other type uses groundY plus 0 to 12.
				if (typ == 49)
					y = identity(i % 5 * 20 + 100);
				else if (typ == 71)
					y = playTop;
				else
					y = GameConstants.groundY + i % 5 * 3;

				spawnMonster(typ, -1, playerCastleX + places[1] * step + step * i
						+ MMain.randomInt(5) * 10, y);

			}

		}
		
		missionActive = false;

		// roll for a bonus round; only in mode 0 without a boss stage
		int luckyNumber = (gameMode == 0  && !chapterBossStage) ? 
				MMain.randomInt(100) : 100;
		
		if (luckyNumber <= 30) {

			missionActive = true;
			
			// An even luckyNumber gives missionType 1 and an odd one gives 2.
			missionType = luckyNumber % 2 + 1;

			if (missionType == 0) {
				missionTarget = 800 + MMain.battleDifficulty * 300 + stageId * 3;
				missionReward = missionTarget / 100 + stageId / 3;
			} else if (missionType == 1) {
				// The base grows by 15 for every 5 of stageId and is capped at 360 before
				// luckyNumber is added. For stageId 40 and luckyNumber 10: 150 + 120 + 10 = 280,
				// and missionReward is 18.
				missionTarget = 150 + stageId / 5 * 15;
				if (missionTarget > 360)
					missionTarget = 360 + luckyNumber;
				else
					missionTarget += luckyNumber;
				missionReward = missionTarget / 15;
				
			} else if (missionType == 2) {
				// For stageId 12 and luckyNumber 7: missionTarget is 15 + 12 + 7 = 34, and missionReward is 10
				// + 6 = 16.
				missionTarget = 15 + stageId + luckyNumber % 10;
				missionReward = 10 + missionTarget / 5;
			}

		}

		if (kingHelpChars != null)
			kingHelpChars = null;

		tempFrames = null;

		System.gc();

	}

	/**
	 * Builds the boss in monsters[0], replacing any earlier one, and queues its animator with recall
	 * set. A monsterData[2] of 0 or more gives monsters 81 and 82 a form instead of a weapon. For
	 * other monsters it names a trap whose frames are queued on layer 1 and attached as a weapon.
	 */
	public void spawnMonster(byte monsterId, int offset) {
		byte[] monsterData = GameDataTables.characterStats[monsterId];
		tempFrames = MMain.createSpritesFromPrefix("mon_m" + monsterId + "_",
				GameDataTables.characterFrameOffsets[monsterId], monsterData[1]);
		addAnimator(tempFrames, 0, false, true, 0);
		monsters[0] = new BossUnit(this, 
				animations[animatorCount - 1], 
				GameDataTables.characterAnimations[monsterId],
				debrisFrames, 
				monsterId,
				monsterData, 
				offset
				);
		// monsters[0] is counted, so scans up to monsterCount also reach the monsters after the boss.
		if (monsterCount == 0)
			monsterCount = 1;

		if (monsterData[2] >= 0) {
			if (monsterId == 81)
				monsters[0].loadMissiles(0);
			else if (monsterId == 82)
				monsters[0].loadMissiles(1);
			else {
				byte warriorIndex = monsterData[2];
				byte[] trapDef = GameDataTables.missileData[warriorIndex];
				tempFrames = getMissileFrames((byte) 0, warriorIndex);
				addAnimator(tempFrames, 0, false, true,
						1);
				monsters[0].initMissiles(tempFrames, 
						trapDef,
						GameDataTables.missileArcs[warriorIndex], 
						getBitmaps(trapDef[5]));
			}
		}

		// Monster 68 starts from three screen widths out; every other boss starts 200 before
		// spawnX.
		if (monsterId == 68)
			monsters[0].startMove(MMain.screenWidth * 3,
					GameConstants.groundY, monsterId);
		else
			monsters[0].startMove(spawnX - 200, GameConstants.groundY + identity(20), monsterId);

		monsters[0].loadEffects();

		// Clearing confirmed, recording offset in lastBossWave and counting the boss mark that a
		// boss fight is pending.
		confirmed = false;
		lastBossWave = offset;

		activeEffect = new SpriteEffect2(MMain.loadBitmap("ef5"), (byte) 5);
		bossCount++;
	}


	/**
	 * Type 0 starts the stage track. Bosses get 49 or 51 depending on worldIndex, or 52 in modes 2
	 * and 4. Normal stages pick between track 44 and the theme's themeMusic track. Any other type
	 * stops all sound, plays 53 or 54 and raises bossMusicCue.
	 */
	public void playBattleMusic(int type) {
		if (type == 0) {
			if (bossWave) {
				if (gameMode != 2 && gameMode != 4) {
					if (worldIndex < 4)
						soundPlayer.playMusicIfOn(49, true, 0.4f);
					else
						soundPlayer.playMusicIfOn(51, true, 0.4f);
				}
				else
					soundPlayer.playMusicIfOn(52, true, 0.4f);

			} else {
				if (MMain.randomInt(10) < 5)
					soundPlayer.playMusicIfOn(44, true, 0.4f);
				else {
					soundPlayer.playMusicIfOn(GameDataTables.themeMusic[themeIndex], true, 0.4f);
				}
			}

			battleMusicOn = true;

		} else {
			soundPlayer.stopMusic();
			soundPlayer.playMusicIfOn(MMain.randomInt(2) + 53, true, 0.4f);
			bossMusicCue = true;
		}
	}


	/**
	 * Outlines uiRects 24 through 28 as translucent red boxes. On larger screens x is shifted
	 * to center an 800-wide layout; a width of 1280 shifts it by 240.
	 */
	public void drawFrame(Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAlpha(150);
		for (int i = 24; i < 29; i++) {

			int x1 = GameResources.uiRects[i][0];
			
			if (!MMain.isSmallScreen)
				x1 += (MMain.screenWidth - 800) / 2;
			
			int y1 = GameResources.uiRects[i][1];
			int x2 = x1 + GameResources.uiRects[i][2];
			int y2 = y1 + GameResources.uiRects[i][3];

			x1 = identity(x1);
			y1 = identity(y1);
			x2 = identity(x2);
			y2 = identity(y2);

			canvas.drawRect(new  RectF(x1, y1, x2, y2), paint);
		}

	}

	/**
	 * Checks run in order, and the first one that fails sets a king help message unless one is
	 * already active. Message 10 means unitsOnField has reached unitCap, 7 means the slot is taken,
	 * and 8 means the budget is below 75 + 25 * characterStats[id][8] (for example 150 when that
	 * byte is 3). Message 4 means ids 16 and 17 are blocked while heroType is set. A negative id
	 * returns false with no message.
	 */
	public boolean canSummon(byte unitType) {
		
				boolean allowed = false;
				if (unitType >= 0)
		{
					if (unitsOnField >= unitCap)
					{
						if (!kingHelpActive)
							setKingHelp(10);
					} else if (spawnTimers[selectedDeckSlot] > 0) {
						if (!kingHelpActive)
							setKingHelp(7);
					} else {
						if (playerBudget < 75 + GameDataTables.characterStats[unitType][8] * 25) {
							if (!kingHelpActive)
								setKingHelp(8);
						} else if ((unitType == 16 || unitType == 17)
								&& heroType != -1) {
							if (!kingHelpActive)
								setKingHelp(4);

						} else {

							// Early players with fewer than 3 miners get tip 19, but the summon is
							// still allowed.
							if (MMain.playCount < 5
									&& (unitType != 0 && minersSpawned < 3)
									&& !kingHelpActive) 
							{
								setKingHelp(19);
							}

								allowed = true;
	
						}
					}
				}

				return (allowed);
			}

	public boolean tryPlaceUnit(int charId, int timerStart) 
	{
		boolean placed = false;

		// Ids below 21 spend playerBudget into selectedDeckSlot's timer. Higher ids spend
		// enemyBudget into timer charId - 16, so id 25 uses timer 9.
		int budget = charId < 21 ? playerBudget : enemyBudget;
		
		int slot = charId < 21 ? 
				selectedDeckSlot : charId + 5 - 21;
				
		if(slot <= spawnTimers.length - 1)
		{
			// The cost formula matches canSummon; here a failed check just returns false without a
			// message.
			if(budget >= 75 + GameDataTables.characterStats[charId][8] * 25)
			{
				if(spawnTimers[slot] == 0)
				{
					spawnTimers[slot] = timerStart;
					
					budget -= (75 + GameDataTables.characterStats[charId][8] * 25);
					if(charId < 21)
					{
						playerBudget = budget;
						// unitsOnField counts player units placed this round. allyRemoved lowers it
						// again, and canSummon caps it at unitCap.
						unitsOnField++;
					}
					else
						enemyBudget = budget;

					placed = true;
				}
			}
		}

		return placed;

	}

	/**
	 * Starts the battle phase (phase 2). It sets the king stats, clears the round counters, spawns
	 * the first actor, wave and unit 21, then picks the reward overlay for the mode.
	 */
	protected void startRound() {
		soundPlayer.playSoundAtStreamVolume(40, false);
		phase = 2;

		playerMinerIncome = enemyMinerIncome = stageSettings[gameMode][0];

		unitCap = stageSettings[gameMode][1] + castleLevel * 4;

		playerSpawnRate = stageSettings[gameMode][2];

		// Modes 0, 3 and 5 use enemy spawn rate 1; the rest use 2.
		if(gameMode == 0 ||  gameMode == 3 || gameMode == 5)
			enemySpawnRate = 1;
		else 
			enemySpawnRate = 2;

		if(previewAnimator != null)
			previewAnimator = null;

		if(iconSprites != null)
		{
			for(int i = 0; i < iconSprites.length; i++)
				iconSprites[i] = null;
		}

		System.gc();

		stunTimer = 0;

		if (slotUnitCounts != null)
			for (int i = 0; i < slotUnitCounts.length; i++)
				slotUnitCounts[i] = 0;

		if (slotExpPool != null)
			for (int i = 0; i < slotExpPool.length; i++)
				slotExpPool[i] = 0;

		// Entries whose deck value is -1 keep whatever level and damage they already held.
		if (slotExp != null)
			for (int i = 0; i < slotExp.length; i++)
				if (deck[i + 1] != -1)
					slotExp[i] = GameDataTables.unitKindExp[deck[i + 1]];

		if (slotLevelUps != null)
			for (int i = 0; i < slotLevelUps.length; i++)
				if (deck[i + 1] != -1)
					slotLevelUps[i] = GameDataTables.unitKindLevels[deck[i + 1]];

		buildPoints = MMain.buildPoints;
		
		// The tt sprites are loaded only when some deck entry is 16.
		for(int i = 0; i < deck.length; i++)
			if(deck[i] == 16)
			{
				iconSprites = MMain.loadBitmapsNumbered("tt", 4);
				break;
			}

		allyCount = 0;
		unitsOnField = 0;
		lostCount = 0;
		monstersKilled = 0;

		wave = 0;
		lastWave = -1;
		rewardKind = 0;
		enemySpawnHaste = 0;

		flagP = false;
		bossMusicCue = false;
		battleMusicOn = false;
		isBossFight = false;

		int iconIndex;
		for (iconIndex = 0; iconIndex < this.slotItems.length; iconIndex++) {
			slotItems[iconIndex] = -1;
		}

		cursorSlideDir = -1;
		cursorSlideOffset = 0;

		tapEventAvailable = MMain.randomInt(100) < 50;
		barrageActive = false;
		tapEventPower = 0;
		barrageTicks = 0;
		tapEventTicks = 0;
		blinkTimer = 0;
		itemSpawnId = -1;

		spawnActor((byte) 0, (byte) -1, -1, -1);
		// The wave grows by one for every 10 of stageId and is capped at 15. For stageId 50 with a
		// randomInt result of 1, the size is 8.
		int waveSize = MMain.randomInt(3) + 2 + stageId / 10;
		prepareWave((byte) 0, (byte) (waveSize > 15 ? 15 : waveSize), (byte) 0, new byte[3]);

		int spawnPos = enemyCastleX - identity(attackPower[21]);
		// With iconIndex at 6, the fourth argument works out to 6 % 5 * 4 = 4, that is groundY + 4.
		// iconIndex equals slotItems.length here
		spawnMonster((byte) 21, 5, spawnPos, iconIndex % 5 * 4 + GameConstants.groundY);
	

		if (gameMode == 0) {
			// A boss stage in mode 0 shows the kitem picture, choosing the second one for world 6.
			if (chapterBossStage) {
				rewardImages = new Bitmap[1];

				if(worldIndex == 6)
					rewardImages[0] = MMain.loadBitmap(GameResources.kitemFiles[1]);
				else
					rewardImages[0] = MMain.loadBitmap(GameResources.kitemFiles[0]);

			} else {

				byte kind = stageRecord[4];
				rewardKind = kind;

				// Kind 16 loads portraits 16 and 17 and uses text 4. Any other positive kind uses
				// its own portrait and the text at its position in recruitTextKinds, falling back to
				// 0 when it is not found.
				if (kind > 0) {
					if(kind != 16)
					{
						rewardImages = new Bitmap[1];
						rewardImages[0] = MMain.loadBitmap("mon_m" + kind + "_0");
						int offset = 0;

						for (int i = 0; i < GameDataTables.recruitTextKinds.length; i++) {
							if (GameDataTables.recruitTextKinds[i] == kind) {
								offset = i;
								break;
							}
						}

						if(strThanks != null && offset < strThanks.length)
							rewardThanksText = strThanks[offset].toCharArray();

						if (strUnitTip != null && offset < strUnitTip.length)
							rewardTipText = strUnitTip[offset].toCharArray();

					}else
					{

						rewardImages = new Bitmap[2];
						rewardImages[0] = MMain.loadBitmap("mon_m" + kind + "_0");
						rewardImages[1] = MMain.loadBitmap("mon_m" + (kind + 1) + "_0");
						

						rewardThanksText = strThanks[4].toCharArray();
						rewardTipText = strUnitTip[4].toCharArray();
					}

					frameIndex = 0;
				}

			}
		} else if((gameMode == 2 || gameMode == 4))
		{
			if(bossWave)
			{
				int roll = MMain.randomInt(100);

				// bossItemDrops holds triples of (item index, chance, item id), one for every ten
				// dungeonFloor. For example, dungeonFloor 19 reads entries 3, 4 and 5.
				int index = GameDataTables.bossItemDrops[(dungeonFloor / 10) * 3];
				int bossReward = GameDataTables.bossItemDrops[(dungeonFloor / 10) * 3 + 1];
				int itemId = GameDataTables.bossItemDrops[(dungeonFloor / 10) * 3 + 2];

				boolean condition = false;

				// The roll must be under the chance and the item must not be owned yet. A
				// deck entry from 1 up must also match the item id, or be 16 or 17 when the
				// index is 5.
				if (roll < bossReward && GameDataTables.dungeonItems[index] == 0) {
					
					if(index == 5)
					{
						for(int i = 1; i < deck.length; i++)
						{
							if(deck[i] == 16 || deck[i] == 17)
							{
								condition = true;
								break;
							}
						}
					}else
					{
						for(int i = 1; i < deck.length; i++)
						{
							if(deck[i] == itemId)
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

					rewardImages = new Bitmap[1];
					rewardImages[0] = MMain.loadBitmap("ditem" + itemSpawnId);
				}
					
			}
		}
		
		// World 6 waits about 70 ticks longer before spawning; both cases add twice randomInt(5).
		if(worldIndex == 6)
			spawnDelay = 80 + MMain.randomInt(5) * 2;
		else
			spawnDelay = 10 + MMain.randomInt(5) * 2;
	}

    /*
     * Runs one battle scene and the menus drawn over it. initBattle resets the per-battle fields and
     * copies GameDataTables.ownedItems into battleItems. loadBenchPreview builds the picked bench unit's
     * move script and animator, and saveProgress writes the results back into GameDataTables and MMain
     * before saving. handleKey routes key input by inDialog and then by the phase byte: it moves between
     * result pages, reopens dialogs through openDialog and requests phase changes. Sprite frames are
     * cached in three pairs of frame cache and id array, each pair with its own fill counter, so a
     * later request for the same id reuses the stored frames.
     */
	Frame[] previewFrames;
	char[] dialogText;
	int textState;
	int scrollOffset;
	byte lifeCount;
	int choiceCount;
	byte endMode;
	int fadeInTicks;
	int fadeOutTicks;
	int loadProgress;
	int loadTotal;
	boolean perfectClear;
	int bestScore;
	byte hintStep;
	int resultScroll;
	byte heroSkillUnit;
	int stageScore;
	int selectedPanel;
	boolean panelSelected;
	SpriteAnimator[] animators;
	boolean waveCleared;
	byte selectedSkill;
	boolean finishing;
	int dsIndex;
	int pageIndex;
	int monsterNum;
	byte targetIndex;
	byte previewAttack;
	int panelWidth;
	int panelHeight;
	int previewX;
	int previewY;
	/**
	 * A 100-byte move script that loadBenchPreview fills from the move tables; every entry past the
	 * copied data stays -1.
	 */
	byte[] script;
	int previewHealth;
	char[] previewLabel;
	int textOffset;
	int dialogLength;
	int panelRise;
	byte shopItem;
	int lineCount;
	int rankTimer;
	/**
	 * Raw strings from the ranking JSON; lineCount counts them in groups of three.
	 */
	ArrayList<String> lines;
	int selectedIdx;
	int openChapterCount;
	boolean compact;
	public byte state;
	Bitmap[] bitmapsB2;
	Bitmap[] bgImages = null;
	int[] barValues = new int[3];

	/**
	 * Adds to both the battle copy and the shared buffer. saveProgress later overwrites the shared
	 * value with the battle copy, which already holds this increment, so it is not counted twice.
	 */
	public void addStat(byte index, int value) {
		battleItems[index] += value;
		GameDataTables.ownedItems[index]+=value;
	}

	/**
	 * Opens the dialog overlay with the given type kept in dialogAction and remembers the current phase
	 * in resumePhase. visited must already be allocated; every entry except the first is cleared.
	 * The 39 numbered ui_su frames are reloaded after a collection pass, and the music is stopped.
	 */
	public void openDialog(int type) {

		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}

		visited[0] = true;
		inDialog = true;
		dialogPage = 0;
		dialogAction = type;
		panelMotion = 0;

		panelRise = 0;
		panelFullHeight = 460;
		resumePhase = phase;

		kingHelpActive=false;
		kingHelpCount=0;

		System.gc();
		suFrames = MMain.loadBitmapsNumbered("ui_su", 39);

		soundPlayer.stopMusic();

	}

    /**
     * Kinds 0 (the miner), 16 and 17 (the heroes) never take an item; while no help is showing
     * they show help 9, or help 12 when helpCount is exactly 5. Only kind 0 counts, so the fifth
     * kind-0 press shows 12 and the sixth shows 9 again. For other kinds, an item already applied
     * to the deck slot disarms the item, and otherwise canSummon decides.
     */
    public boolean canSpendItemOnSummon(byte unitType) {
        if (unitType == 0 || unitType == 16 || unitType == 17) {
            if (!this.kingHelpActive) {
                if (unitType == 0) {
                    ++this.helpCount;
                }
                if (this.helpCount == 5) {
                    this.setKingHelp(12);
                } else {
                    this.setKingHelp(9);
                }
                this.armedItem = -1;
            }
            return false;
        }
        if (this.slotItems[(int)this.selectedDeckSlot] >= 0) {
            this.armedItem = -1;
            return false;
        }
        return this.canSummon(unitType);
    }

	/**
	 * Resets the battle state. previewX and previewY are set before loadBenchPreview because it
	 * positions the animator from them. For example, a 480 by 320 screen gives a 400 by 280 panel.
	 */
	protected void initBattle() {
		phase = 1;
		battleFlag = 0;
		selectedSkill = -1;
		hintStep = 0;
		promotionTicks = 0;
		scrollOffset = -MMain.screenHeight;
		lifeCount = 3;
		gameOver = false;
		waveCleared = false;
		targetIndex = -1;
		benchUnitType = 0;
		dsIndex = 0;
		monsterNum = 0;
		phaseTicks = 0;
		panelWidth = MMain.screenWidth * 5 / 6;
		panelHeight = MMain.screenHeight * 7 / 8;
		previewX = MMain.viewportSpan - 380;
		previewY = GameConstants.groundY;
		deck[0] = 0;
		deckLimit = 4;
		// Starts the battle from the shared ownedItems, which saveProgress writes back at the end.
		for (int i = 0; i < battleItems.length; i++) {
			battleItems[i] = GameDataTables.ownedItems[i];
		}
		loadBenchPreview();
		MMain.onBattleStart();
	}

	/**
	 * The volume keys work even during a fade; every other key is ignored until both fade counters
	 * are at 1 or below. An open dialog takes precedence over all phase handling.
	 */
	@Override
	public void handleKey(int keyCode) {
		if (!inputLocked) {
			if (keyCode == 24) {
				// volume up on the music stream
				int streamVolume = SoundManager.getAudioManager().getStreamVolume(3);
				// Steps the music stream volume by one and clamps it at the maximum, so a press at
				// full volume changes nothing.
				int volume = streamVolume < SoundManager.getAudioManager().getStreamMaxVolume(3) ? streamVolume + 1 : streamVolume;
				SoundManager.getAudioManager().setStreamVolume(3, volume, 1);
			} else if (keyCode == 25) {
				// volume down on the music stream
				int streamVolume = SoundManager.getAudioManager().getStreamVolume(3);
				int volume = streamVolume > 0 ? streamVolume - 1 : streamVolume;
				SoundManager.getAudioManager().setStreamVolume(3, volume, 1);
			} else if (fadeOutTicks <= 1 && fadeInTicks <= 1) {
				if (inDialog) {
					// 4 is the back key
					if (keyCode == 4) {
						if (popupOpen) {
							popupOpen = false;
						} else if (compact) {
							compact = false;
						} else {
							// State 0 closes the overlay; any other state reopens the previous
							// dialog type, so dialogState 2 calls openDialog(1).
							switch (dialogPage) {
							case 0:
								inDialog = false;
								break;
							default:
								openDialog(dialogPage - 1);
								break;
							}
						}
					}
				} else if (phase == 6) {
					// 82 is the menu key
					if (keyCode == 82 && phaseTicks > 50) {
						if (gameMode == 1) {
							MMain.switchScene(game.menuScene, -1);
						} else {
							setPhase((byte) 7);
						}
					}
				} else if (phase == 3) {
					if (keyCode == 82) {
						// With a popup shown, the menu key resets visited, but it closes the popup
						// only after 70 ticks. The return keeps the same press from also reaching
						// the stageId check.
						if (popupOpen) {
							for (int i = 0; i < visited.length; i++) {
								visited[i] = false;
							}
							visited[0] = true;
							if (phaseTicks > 70) {
								popupOpen = false;
							}
							return;
						}
						if (stageId == 36) {
							openPopup(13, (byte) 0);
						}
					}
				} else if (phase == 4) {
					if (keyCode == 82 && resultPageTicks >= 20) {
						// Pages go 0 to 3 (perfect clear with fewer than 6 bonuses) or 0 to 1,
						// then 3 to 1 and 1 to 2. Page 2 goes either to the offer on page 5 or to
						// phase 5. Resetting resultPageTicks to 1 makes each page wait 20 ticks before
						// it accepts the next press.
						if (resultPage == 0) {
							if (perfectClear && bonusCount < 6) {
								resultPage = 3;
							} else {
								resultPage = 1;
							}
							resultPageTicks = 1;
							resultScroll = 0;
						} else if (resultPage == 3) {
							resultPage = 1;
							resultPageTicks = 1;
							resultScroll = 0;
						} else if (resultPage == 1) {
							resultPage = 2;
							resultPageTicks = 1;
							resultScroll = 0;
						} else if (resultPage == 2) {
							if (!MMain.unlocked) {
								if (MMain.stagesCleared > 3) {
									game.showOffer(0);
									resultPage = 5;
								} else {
									setPhase((byte) 5);
								}
							} else {
								setPhase((byte) 5);
							}
						} else if (resultPage == 5) {
							setPhase((byte) 5);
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
						startRound();
						setClock(0);
					}
				} else if (phase == 1) {
					if (keyCode == 4) {
						if (popupOpen) {
							popupOpen = false;
						} else {
							openPopup(20, (byte) 1);
						}
					}
				} else if (keyCode == 4) {
					// In the remaining phases the back key first drops the selected unit and
					// resets its status; only when no unit is selected does it open dialog type 0.
					if (panelSelected) {
						statusPanels[selectedPanel].state = 0;
						panelSelected = false;
					} else {
						openDialog(0);
						setClock(2);
					}
				}
			}
		}
	}

    /**
     * The unitsOnField against unitCap check runs first and blocks every kind. It returns true only
     * for a kind other than 0, 16 or 17 whose slotItems entry at selectedDeckSlot is empty. Unlike
     * canSpendItemOnSummon, it never counts helpCount.
     */
    public boolean canSpendItemOnQueuedUnit(byte unitType) {
        if (this.unitsOnField >= this.unitCap) {
            if (!this.kingHelpActive) {
                this.setKingHelp(10);
            }
        } else if (unitType != 0 && unitType != 16 && unitType != 17) {
            if (this.slotItems[(int)this.selectedDeckSlot] >= 0) {
                this.armedItem = -1;
            } else {
                return true;
            }
        } else {
            if (!this.kingHelpActive) {
                this.setKingHelp(9);
            }
            this.armedItem = -1;
        }
        return false;
    }

	// the set type is not used: all missile frames share the first cache
	public Frame[] getMissileFrames(byte setType, int id) {
		// Searches missileFrameCount + 1 ids in missileFrameIds; on a miss it loads "msl" plus the id into the
		// next free entry and advances missileFrameCount. missileFrameCache and missileFrameIds need room past the last filled
		// entry.
		Frame[][] targetArray = missileFrameCache;
		byte[] idArray = missileFrameIds;
		int count = missileFrameCount;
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

			resultFrame = MMain.createCenteredSprite("msl" + id);
			targetArray[count] = resultFrame;
			idArray[count] = (byte) id;
			missileFrameCount++;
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
	 * Reads the unit kind from ownedUnits for selectedSlot. A kind of 0 or less means no unit:
	 * the animator is dropped and the label comes from strUnitDlg[20].
	 */
	public void loadBenchPreview() {

		int idx = 0;
		pageIndex = 0;

		byte unitKind = GameDataTables.ownedUnits[selectedSlot];

		benchUnitType = unitKind;
		promotedUnitType = -1;
		try {
			if (unitKind > 0) {
				promotedUnitType = GameDataTables.promotions[(int) (unitKind - 1) * 2];
				script = null;
				previewFrames = null;
				previewAnimator = null;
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


				byte[] walkSequence = GameDataTables.characterAnimations[(int) unitKind][1];
				int index = 0;
				// The script is the walk sequence, table [1], repeated four times, then the idle
				// one, [0], then the attack one, [2], unless it starts with -1. Lengths 3, 5 and 2 give 12 + 5 + 2 = 19 bytes, and
				// entries 19 to 99 stay -1.
				for (int ii = 0; ii < walkSequence.length * 4; ii++) {
					script[index] = walkSequence[ii % walkSequence.length];
					index++;
				}
				byte[] idleSequence = GameDataTables.characterAnimations[(int) unitKind][0];
				for (int ii = 0; ii < idleSequence.length; ii++) {
					script[index] = idleSequence[ii];
					index++;
				}
				byte[] attackSequence = GameDataTables.characterAnimations[(int) unitKind][2];

				if (attackSequence[0] != -1) {
					for (; idx < attackSequence.length; idx++) {
						script[index] = attackSequence[idx];
						index++;
					}
				}

				previewLabel = (strUnitDlg[(int) (unitKind) - 1]).toCharArray();

				dsIndex = 0;

				// Some ids with their dungeonItems flag set load frames from named files with
				// itemFormFrameOffsets; all others load by the "mon_m<id>_" prefix with
				// characterFrameOffsets.
				if (unitKind == 19 && GameDataTables.dungeonItems[0] == 1)
				{
					previewFrames = MMain.createSpritesFromNames(GameResources.monMsFiles[0],
							GameDataTables.itemFormFrameOffsets[0],
							GameDataTables.characterStats[unitKind][1]);

				} else if (unitKind == 20 && GameDataTables.dungeonItems[1] == 1)
				{
					previewFrames = MMain.createSpritesFromNames(GameResources.monMsFiles[1],
							GameDataTables.itemFormFrameOffsets[1],
							GameDataTables.characterStats[unitKind][1]);

				} else if (unitKind == 12 && GameDataTables.dungeonItems[2] == 1)
				{
					previewFrames = MMain.createSpritesFromNames(GameResources.monMsFiles[2],
							GameDataTables.itemFormFrameOffsets[2],
							GameDataTables.characterStats[unitKind][1]);

				} else if (unitKind == 8 && GameDataTables.dungeonItems[3] == 1)
				{
					previewFrames = MMain.createSpritesFromNames(GameResources.monMsFiles[3],
							GameDataTables.itemFormFrameOffsets[3],
							GameDataTables.characterStats[unitKind][1]);

				} else if (unitKind == 10 && GameDataTables.dungeonItems[3] == 1)
				{
					previewFrames = MMain.createSpritesFromNames(GameResources.monMsFiles[4],
							GameDataTables.itemFormFrameOffsets[4],
							GameDataTables.characterStats[unitKind][1]);

				} else if (unitKind == 7 && GameDataTables.dungeonItems[4] == 1)
				{
					previewFrames = MMain.createSpritesFromNames(GameResources.monMsFiles[5],
							GameDataTables.itemFormFrameOffsets[5],
							GameDataTables.characterStats[unitKind][1]);

				} else {
					previewFrames = MMain.createSpritesFromPrefix("mon_m" + (int) unitKind
							+ "_", GameDataTables.characterFrameOffsets[unitKind],
							GameDataTables.characterStats[unitKind][1]);
				}

				previewAnimator = new SpriteAnimator(previewFrames, 0, true, 0, false, 0);

				previewAnimator.setPosX(previewX - identity(10 ));
				previewAnimator.setPosY(previewY - 30);
			} else {
				previewAnimator = null;
				previewLabel = strUnitDlg[20].toCharArray();

			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		
		if (unitKind > 0) {
			previewAttack = GameDataTables.characterStats[unitKind][12];
			// Three is added to each step of 25 over a base of 75, so a table value of 3 gives 75
			// + 75 = 150 hit points.
			previewHealth = 75 + GameDataTables.characterStats[unitKind][8]*25;
		}
	}

	/**
	 * Sets 0 to 3 select a bitmap array; any other set gives null.
	 */
	public Bitmap[] getBitmaps(byte set) {

		Bitmap[] bitmaps = null;
		switch (set) {
		case 0:
			bitmaps = debrisFrames;
			break;
		case 1:
			bitmaps = attackBitmaps;
			break;
		case 2:
			bitmaps = effectImages;
			break;

		case 3:
			bitmaps = bitmapsB2;
			break;
		
		
		}
		return bitmaps;
	}

	/**
	 * Loads the frames of character kind, ally or monster, with the same caching as
	 * getMissileFrames: cache 1 on allyFrameCache and allyFrameIds, cache 2 on monsterFrameCache
	 * and monsterFrameIds. Callers must pass 1 or 2, because any other value leaves both arrays
	 * null. The fill counter is advanced through the field, since the local copy is not written
	 * back.
	 */
	public Frame[] getCharacterFrames(byte cache, int kind) {
		Frame[] frames = null;
		Frame[][] frameCache = null;
		byte[] frameIds = null;
		int cachedCount = 0;
		if (cache == 1) {
			frameCache = allyFrameCache;
			frameIds = allyFrameIds;
			cachedCount = allyFrameCount;
		} else if (cache == 2) {
			frameCache = monsterFrameCache;
			frameIds = monsterFrameIds;
			cachedCount = monsterFrameCount;
		}
		boolean exist = false;
		for (int ii = 0; ii < cachedCount + 1; ii++) {
			if (frameIds[ii] == kind) {
				exist = true;
				frames = frameCache[ii];
				break;
			}
		}
		if (!exist) {

			if (kind == 19 && GameDataTables.dungeonItems[0] == 1)
			{
				frames = MMain.createSpritesFromNames(GameResources.monMsFiles[0],
						GameDataTables.itemFormFrameOffsets[0],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;

			} else if (kind == 20 && GameDataTables.dungeonItems[1] == 1)
			{
				frames = MMain.createSpritesFromNames(GameResources.monMsFiles[1],
						GameDataTables.itemFormFrameOffsets[1],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;

			} else if (kind == 12 && GameDataTables.dungeonItems[2] == 1)
			{
				frames = MMain.createSpritesFromNames(GameResources.monMsFiles[2],
						GameDataTables.itemFormFrameOffsets[2],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;

			} else if (kind == 8 && GameDataTables.dungeonItems[3] == 1)
			{
				frames = MMain.createSpritesFromNames(GameResources.monMsFiles[3],
						GameDataTables.itemFormFrameOffsets[3],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;

			} else if (kind == 10 && GameDataTables.dungeonItems[3] == 1)
			{
				frames = MMain.createSpritesFromNames(GameResources.monMsFiles[4],
						GameDataTables.itemFormFrameOffsets[4],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;

			} else if (kind == 7 && GameDataTables.dungeonItems[4] == 1)
			{
				frames = MMain.createSpritesFromNames(GameResources.monMsFiles[5],
						GameDataTables.itemFormFrameOffsets[5],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;

			} else {
				frames = MMain.createSpritesFromPrefix("mon_m" + kind
						+ "_", GameDataTables.characterFrameOffsets[kind],
						GameDataTables.characterStats[kind][1]);
				frameCache[cachedCount] = frames;
			}
			frameIds[cachedCount] = (byte) kind;
			if (cache == 1) {
				allyFrameCount++;
			} else if (cache == 2) {
				monsterFrameCount++;
			}
		}
		return frames;
	}

	/**
	 * Mode 0 raises MMain.stagesCleared to stageId when higher, and a perfect clear sets the first chapterOpen
	 * entry that isn't 1. Modes 0 and 3 run it after stageId has moved on past the won stage, whose
	 * best stars stay at stageStars[stageId - 1]. In mode 3 an improvement pays (earnedPoints / 5) times the star gain:
	 * 100 points going from 1 to 3 stars adds 20 × 2 = 40. Mode 4 adds a tenth of earnedPoints.
	 */
	public void saveProgress() {
		if (gameMode == 0) {
			if (stageId > MMain.stagesCleared) {
				MMain.stagesCleared = (byte) stageId;
			}

			if (perfectClear) {
				for (int ii = 0; ii < GameDataTables.chapterOpen.length; ii++) {
					if (GameDataTables.chapterOpen[ii] != 1) {
						GameDataTables.chapterOpen[ii] = 1;
						break;
					}
				}
			}

			MMain.totalPoints += earnedPoints;
		} else if (gameMode == 2) {
			// The floor is stored in MMain.dungeonFloor only when it is a multiple of 5, such as 15
			// but not 16.
			if (dungeonFloor % 5 == 0) {
				MMain.dungeonFloor = (byte) dungeonFloor;
			}
			MMain.totalPoints += earnedPoints;
		}

		if (gameMode == 0 || gameMode == 3) {
			int offset = stageId - 1;
			byte num = GameDataTables.stageStars[offset];
			if (stars > num) {

				GameDataTables.stageStars[offset] = (byte) stars;
				if (gameMode == 3) {
					MMain.totalPoints += (earnedPoints / 5) * (stars - num);
				}
			}
		} else if (gameMode == 4) {
			MMain.totalPoints += earnedPoints / 10;
		}

		MMain.castleLevel = castleLevel;
		MMain.buildPoints = buildPoints;

		for (int i = 0; i < battleItems.length; i++) {
			GameDataTables.ownedItems[i] = battleItems[i];
		}

		// Slot values are written only for slots whose deck entry is not -1.
		for (int i = 0; i < slotLevelUps.length; i++) {
			if (deck[i + 1] != -1) {
				GameDataTables.unitKindLevels[deck[i + 1]] = slotLevelUps[i];
			}
		}
		for (int i = 0; i < slotExp.length; i++) {
			if (deck[i + 1] != -1) {
				GameDataTables.unitKindExp[deck[i + 1]] = slotExp[i];
			}
		}
		// Saving comes after every buffer is updated, so the saved data includes this battle.
		saveGame();
		writeItems(true);
		updateDialogState(true);

	}

	public void setState(byte st) {
		this.state = st;
	}

	@Override
	public void handleKeyUp(int keyCode) {}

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

	public boolean startHeroSkill(int index) {
		boolean unlocked = true;
		// Gives true at most once per index: the achievement must be done and not yet rewarded,
		// and from index 2 up it must also not have been notified. heroSkillUnit becomes index + 57,
		// so index 3 gives 60.
		if (heroSkillUnlocked[index] == 1 && heroSkillCooldowns[index] == 0 && (index < 2 || !heroSkillActive[index])) {
			heroSkillCooldowns[index] = 1;
			heroSkillActive[index] = true;
			heroSkillUnit = (byte) (index + 57);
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
		dialogPage = 5;
		shopItem = 0;
		panelMotion = 0;
		scrollY = 0;
	}

	/**
	 * Reads the "rank" array from the JSON in serverReply. Nine strings give a lineCount of 3. On a
	 * parse failure the error is printed, lines stays empty and lineCount stays 0; rankTimer is
	 * set only on success.
	 */
	public void loadRanking() {
		dialogPage=1;
		rankIndex=0;
		lineCount=0;
		
		 lines = null;
		
		
		lines=new ArrayList<String>();
		
        try {
            JSONArray ranks = new JSONObject(serverReply).getJSONArray("rank");
        	
        	for (int i = 0; i < ranks.length(); i++) {

				lines.add( ranks.getString(i));
				
               
            }
        	lineCount=ranks.length()/3;
        	rankTimer=4600;

        } catch (Exception e) {
        	System.out.println(e);
        }
	}

	/**
	 * Adds to shared counter 4 and refreshes the dialog state. The prep screen (phase 1) counts its
	 * shown gold up to the shared counter; in every other phase the battle copy takes the gold at
	 * once, as addStat does, so that saveProgress does not write it back without it.
	 */
	public void addGold(int gold) {
		GameDataTables.ownedItems[4] += gold;
		if (phase != 1)
			battleItems[4] += gold;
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
	 * openChapterCount becomes the number of nonzero chapterOpen entries.
	 */
	public void initTurn() {

		dialogPage = 2;

		if (gameMode != 2 && gameMode != 4)
		{
			endMode = 0;
			
		}
		else
		{
			endMode = 1;
		}

		selectedIdx = 0;
		choiceCount = 0;
		openChapterCount = 0;

		compact = false;

		for (int i = 0; i < GameDataTables.chapterOpen.length; i++) {
			if (GameDataTables.chapterOpen[i] != 0) {
				openChapterCount++;

			}

		}
	}

    /*
     * Advances one scene by a single tick. update() first splits on inDialog. While a dialog is open
     * it waits for the reply to a pending request (requestPending, serverReply, requestType), slides the panel
     * in or out (panelMotion, panelFullHeight, panelRise), or counts down a pending upgrade. Otherwise, unless
     * paused, it dispatches on phase: intro, preparation screen, level-up tally, or battle. Battle
     * updates every unit, partner, board cell and effect array, then calls updateWorld, updateUi and
     * updateCounters. The timers nextStageTicks, retryTicks and blinkTicks then drive level teardown and
     * reinitialisation. Much of the state lives in fields and in static tables of GameDataTables and
     * MMain.
     */
    /**
     * Four battle timers indexed 0..3. A positive entry counts up each battle tick until it
     * reaches characterStats[57 + j][9] * 6, then returns to 0.
     */
    static final int[] heroSkillCooldowns;
    // 利用イメージ
    Bitmap[] dialogBitmaps;
    Bitmap[] pieceSprites;
    Bitmap[] bigSprites;
    Bitmap bannerBitmap;
    Bitmap frameBitmap2;
    /**
     * Frames spent in phase 0; introStage becomes 1 exactly when this reaches 10.
     */
    int introTicks;
    int phaseX;
    /**
     * 2 means sliding out, 3 means sliding in, -1 means idle.
     */
    byte prepSlide;
    int frame;
    /**
     * Upgrade level. It scales each upgrade cost (400 + castleLevel*300 of battleItems[4] and 150 +
     * castleLevel*50 of buildPoints), picks the building image, and is published as MMain.castleLevel.
     */
    byte castleLevel;
    /**
     * The running screen shake (setVib), an index into GameDataTables.shakeOffsets, with -1 for
     * none. The shake lasts half that row's length in ticks.
     */
    byte shakeType;
    /**
     * -1 means no weather; any other value runs spawnWeatherParticle on every tenth stateTicks
     * value during battle.
     */
    byte weatherType;
    /**
     * End-of-level timer. Once positive it counts up each tick, and the level is torn down exactly
     * when it reaches 11.
     */
    int nextStageTicks;
    /**
     * Result timer. Once positive it plays sounds at ticks 2 and 11 and commits experience and
     * resources at tick 12.
     */
    int retryTicks;
    /**
     * Base x for enemy spawns.
     */
    int enemyCastleX;
    /**
     * Number of leading entries of buildings updated each battle tick.
     */
    int buildingCount;
    /**
     * Index in buildings of the player's castle, whose summoning flag shows whether any player
     * spawn timer is running. enemyCastleCell plays the same role for the enemy side.
     */
    int playerCastleCell;
    /**
     * Set when initLevel spawns one of the chapterBosses. In gameMode 0 this plays sound 56 at tick
     * 10 of phase 3. It also ticks activeEffect for each visible monster whose deathTicks is
     * positive.
     */
    boolean chapterBossStage;
    /**
     * Chooses phase 11 instead of a new round when the preparation screen finishes sliding out with
     * finishing set.
     */
    boolean missionActive;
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
     * Grid position saved while prepPage is 2 and restored when it returns to 0.
     */
    int savedCol;
    int savedRow;
    /**
     * Slide offset for the cursor animation, moved 10 per tick within -50..50.
     */
    int cursorSlideOffset;
    /**
     * Cursor position, wrapped within 0..4 by the slide animation.
     */
    int cursor;
    /**
     * 1 slides toward negative, 0 toward positive, -1 stopped.
     */
    byte cursorSlideDir;
    /**
     * battleSeconds must exceed this before battle music 0 may play.
     */
    int spawnDelay;
    /**
     * Subtracted from every enemy spawn threshold, so larger values make enemies spawn sooner.
     */
    int enemySpawnHaste;
    /**
     * The page the result screen of phase 4 shows (see drawResult); only page 2 runs the
     * experience tally.
     */
    byte resultPage;
    /**
     * With tapEventPower, barrageTicks and tapEventTicks this runs a timed event. While tapEventPower is positive,
     * tapEventTicks ends it after 150 ticks; barrageActive chooses missile drops over screen shake.
     */
    boolean barrageActive;
    /**
     * Base x of missiles dropped by the barrageActive event.
     */
    int barrageX;
    /**
     * Skips the whole non-dialog update, including the repaint request.
     */
    boolean paused;
    /**
     * Starts a 100-tick delay on prepPage 0, after which promotedUnitType replaces benchUnitType in the
     * selected slot.
     */
    boolean promotionActive;
    /**
     * Counts the 15-tick flash on prepPage 2. It also advances on every tick in which the shown
     * gold still lags its target.
     */
    int upgradeTimer;
    byte cursorFrame;
    /**
     * Unit id written into the selected slot when a promotionActive swap completes.
     */
    byte promotedUnitType;
    /**
     * Routes each tick to the dialog branch instead of the game update.
     */
    boolean inDialog;
    /**
     * When the dialog panel finishes closing, resumes play at resumePhase instead of running the
     * dialogAction action.
     */
    boolean dimmed;
    /**
     * Guards the one-time battle music 0 in battle.
     */
    boolean musicStarted;
    /**
     * Ticks of the promotionActive delay, reset to 0 when it reaches 100.
     */
    int promotionTicks;
    /**
     * 0 is the bench grid; 2 is the item shop. It toggles each time the preparation screen
     * slides out without finishing.
     */
    byte prepPage;
    boolean flashActive;
    /**
     * Number of leading allies entries updated per tick; monsterCount does the same for monsters.
     */
    int allyCount;
    /**
     * Recomputed on each upgrade as stageSettings[gameMode][1] + castleLevel * 4.
     */
    int unitCap;
    /**
     * Added to each running player spawn timer per tick, so it acts as the player spawn rate.
     */
    int playerSpawnRate;
    /**
     * Added to each running enemy spawn timer per tick.
     */
    int enemySpawnRate;
    /**
     * The upgrade countdown in the dialog branch runs only when this is 5 and castleBuilding is 1.
     */
    byte dialogPage;
    /**
     * Mode restored when a dimmed dialog panel finishes closing.
     */
    byte resumePhase;
    /**
     * 0 raises the dialog panel, 1 lowers it, -1 leaves it still.
     */
    byte panelMotion;
    /**
     * Full panel height. Raising adds panelFullHeight/5 per tick: with panelFullHeight 100 it reaches 100 after five
     * ticks. Lowering subtracts panelFullHeight/2: from 100 it goes 50, 0, then -50, which clamps to -25 on
     * the third tick.
     */
    int panelFullHeight;
    /**
     * Action run when a non-dimmed panel closes: 0 showOptions, 1 initTurn, 2 loadRanking.
     */
    int dialogAction;
    /**
     * 1 while a bought castle upgrade is built, for the 100 ticks that castleBuildTicks counts.
     */
    byte castleBuilding;
    /**
     * Remaining budget, reduced by each upgrade and copied to MMain.buildPoints. The preparation
     * screen compares it against the next cost before offering a hint.
     */
    int buildPoints;
    /**
     * Three missile slots indexed 0..2. Each must be non-null, since its active flag is read
     * without a check.
     */
    Actor[] barrageMissiles;
    /**
     * -1 stops the board slide; any other value calls slideBoard every unpaused tick.
     */
    byte introStage;
    /**
     * Enemy units. Only the first monsterCount entries are visited, and null entries are skipped.
     */
    BossUnit[] monsters;
    Unit currentPartner;
    /**
     * During battle, updated once for each visible monster with a positive deathTicks while
     * chapterBossStage is set.
     */
    SpriteEffect2 activeEffect;
    /**
     * altEffects, effects, waves and spins each need at least ten non-null entries, because battle
     * updates indices 0..9 without null checks.
     */
    SpriteEffect2[] altEffects;
    /**
     * Only the first six entries are updated, and only while visible.
     */
    SpriteAnimator[] animations;
    Bitmap[] cursorSprites;
    int shakeX = 0;
    int shakeY = 0;
    boolean debugLog = false;
    /**
     * Experience pool of player slots 1..4. Spawns add to it while it is below 200, so it can end
     * up slightly above 200.
     */
    final int[] slotExpPool = new int[4];
    /**
     * Progress toward the next level; the threshold is unitKindLevels[id] * 10 + 50.
     */
    final int[] slotExp = new int[4];
    /**
     * Level-ups counted for each of slots 1..4.
     */
    final int[] slotLevelUps = new int[4];

    @Override
    public void update() {
        int i, j;
        if (debugLog) MMain.logMessage("START RUN..............");
        // Counts even in the dialog branch; its parity drives the shake amplitude.
        ++frame;

        if (inDialog) {
            // A request is outstanding. While serverReply is null the reply has not arrived, and
            // replyWaitTicks counts the wait for requestType 2, 6 and 7. From 0 it passes 30 on the 31st
            // tick, which clears the request and shows message 19.
            if (requestPending) {
                if (serverReply == null) {
                    if (requestType == 6 || requestType == 7 || requestType == 2) {
                        ++replyWaitTicks;
                        if (replyWaitTicks > 30) {
                            requestPending = false;
                            serverReply = null;
                            replyWaitTicks = 0;
                            openPopup(19, (byte) 0);
                        }
                    }
                } else { // 文字列あり
                    // Stays true unless a follow-up request is issued, so requestPending remains set and
                    // the next reply is handled here too.
                    boolean goback = true;
                    if (requestType == 6) {
                        if (serverReply.equals("1")) {
                            openPopup(28, (byte) 1);
                        } else {
                            openPopup(27, (byte) 0);
                        }
                    } else if (requestType == 7) {
                        // With no stored name, the reply "1" accepts MMain.enteredNickname, saves it
                        // under "username2" and sends request 2. Any other reply discards the name
                        // and shows message 29.
                        if (MMain.nickname == null) {
                            if (serverReply.equals("1")) {
                                MMain.nickname = MMain.enteredNickname;
                                game.putPreference("username2", MMain.enteredNickname);
                                game.request((byte) 2, new String[]{null, null, null});
                                goback = false;
                            } else {
                                MMain.enteredNickname = null;
                                openPopup(29, (byte) 0);
                            }
                        } else {
                            if (serverReply.equals("1")) {
                                game.request((byte) 2, new String[]{null, null, null});
                                goback = false;
                            } else {
                                openPopup(29, (byte) 0);
                            }
                        }
                    } else if (requestType == 2) {
                        // Every reply except "0" counts as success and loads the ranking.
                        if (!serverReply.equals("0")) {
                            loadRanking();
                        } else {
                            openPopup(29, (byte) 0);
                        }
                    }

                    if (goback) {
                        requestPending = false;
                    }
                    // Resets the wait so the next outstanding request gets a full timeout.
                    replyWaitTicks = 0;
                }
            } else {
                if (panelMotion == 0) { // 上移動
                    panelRise += panelFullHeight / 5;
                    if (panelRise >= panelFullHeight) { // 停止
                        panelRise = panelFullHeight;
                        panelMotion = -1;
                    }
                } else if (panelMotion == 1) { // 下移動
                    panelRise -= panelFullHeight / 2;
                    if (panelRise <= -panelFullHeight / 4) {
                        panelRise = -panelFullHeight / 4;
                        panelMotion = -1;
                        // A dimmed panel resumes play: visited is reset, the phase returns to
                        // resumePhase and inDialog is cleared.
                        if (dimmed) {
                            for (i = 0; i < visited.length; i++) {
                                visited[i] = false;
                            }
                            visited[0] = true;
                            inDialog = false;
                            phase = resumePhase;
                            setClock(3);
                            dimmed = false;
                        } else {
                            if (dialogAction == 0) {
                                showOptions();
                            } else if (dialogAction == 1) {
                                initTurn();
                            } else if (dialogAction == 2) {
                                loadRanking();
                            }
                        }
                    }
                } else if (dialogPage == 5 && castleBuilding == 1) {
                    // Waits 100 ticks before paying for the upgrade. At castleLevel 0 it takes 400 from
                    // the gold (battleItems[4] and ownedItems[4], as addStat keeps them) and 150
                    // from buildPoints, then castleLevel becomes 1.
                    castleBuildTicks += 1;
                    if (castleBuildTicks >= 100) {
                        castleBuildTicks = 0;
                        castleBuilding = 0;
                        GameDataTables.ownedItems[4] = battleItems[4] -= 400 + castleLevel * 300;
                        buildPoints -= 150 + castleLevel * 50;
                        castleLevel++;
                        soundPlayer.playSoundAtStreamVolume(22, false);
                        MMain.castleLevel = castleLevel;
                        MMain.buildPoints = buildPoints;
                        writeGame(true);
                        writeItems(true);
                        // Recomputed with the new castleLevel, so each upgrade raises unitCap by 4.
                        unitCap = stageSettings[gameMode][1] + castleLevel * 4;
                        buildings[0].setImage(MMain.loadBitmap(GameResources.bldFiles[castleLevel]));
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
            if (phase == 0) {
                // Pre-increment equality sets introStage only on the tenth intro tick.
                if (++introTicks == 10) {
                    introStage = 1;
                }
                for (i = 0; i < monsterCount; i++) {
                    if (monsters[i] != null && monsters[i].visible) {
                        monsters[i].update();
                    }
                }
            } else if (phase == 11) {
                ++missionIntroTicks;
            } else if (phase == 1) {
                if (prepSlide == 3) {
                    // Halves the offset with truncation toward zero: -100 becomes -50, -25, -13,
                    // -7, -4. At -4 it is above -5, so the slide stops and sound 29 plays.
                    scrollY += -(scrollY / 2);
                    if (scrollY > -5) {
                        prepSlide = -1;
                        soundPlayer.playSoundAtStreamVolume(29, false);
                    }
                } else if (prepSlide == 2) {
                    // Moves by a quarter of playHeight per tick and snaps back to -playHeight
                    // once past 1.5 times it. With playHeight 100 and a start of 0 it reaches
                    // -150 on the sixth tick and is set to -100.
                    scrollY -= playHeight / 4;
                    if (scrollY <= (-playHeight) * 6 / 4) {
                        scrollY = -playHeight;
                        if (finishing) {
                            if (missionActive) {
                                setPhase((byte) 11);
                            } else {
                                // Hint 8 appears only when a further upgrade exists below castleLevel 4
                                // and the published budget covers its cost, 150 + castleLevel*50.
                                if (castleLevel < 4 && MMain.buildPoints >= 150 + castleLevel * 50) {
                                    showNotice(8);
                                }
                                startRound();
                                setClock(0);
                            }
                        } else {
                            // Not finishing: the screen slides back in with the other prepPage.
                            // Entering prepPage 2 parks the cursor at slot 0; returning restores
                            // the saved position.
                            prepSlide = 3;
                            if (prepPage == 0) {
                                prepPage = 2;
                                // 位置待避
                                savedCol = gridCol;
                                savedRow = gridRow;
                                gridCol = 0;
                                gridRow = 0;
                                selectedSlot = 0;
                                cursorFrame = 4;
                                armedItem = -1;
                                dialogState = -1;
                                battleFlag = 0;
                            } else {
                                prepPage = 0;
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
                if (prepPage == 0) {
                    if (promotionActive) {
                        if (++promotionTicks >= 100) {
                            promotionTicks = 0;
                            promotionActive = false;
                            // An empty bench slot means the replaced unit is in a player slot, so
                            // the first of deck 1..4 that holds benchUnitType takes
                            // promotedUnitType. Otherwise the bench slot itself does.
                            if (benchSlots[selectedSlot] == -1) {
                                for (int i2 = 1; i2 < deck.length; i2++) {
                                    if (deck[i2] == benchUnitType) {
                                        deck[i2] = promotedUnitType;
                                        break;
                                    }
                                }
                            } else {
                                benchSlots[selectedSlot] = promotedUnitType;
                            }
                            GameDataTables.ownedUnits[selectedSlot] = promotedUnitType;
                            // The new unit inherits the replaced unit's level.
                            GameDataTables.unitKindLevels[promotedUnitType] = GameDataTables.unitKindLevels[benchUnitType];
                            // A non-negative first unitSounds byte of the new id is played as a sound.
                            if (promotedUnitType > -1 && GameDataTables.unitSounds[promotedUnitType * 3] >= 0) {
                                soundPlayer.playSoundAtStreamVolume(GameDataTables.unitSounds[promotedUnitType * 3], false);
                            }
                            loadBenchPreview();
                            saveGame();
                            showNotice(9);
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
                if (battleItems[4] < GameDataTables.ownedItems[4]) {
                    upgradeTimer++;
                    // The step is picked so it never overshoots: a gap of 1000 closes in four
                    // ticks, as +900, +90, +9, +1.
                    if (battleItems[4] + 900 < GameDataTables.ownedItems[4]) {
                        battleItems[4] += 900;
                    } else if (battleItems[4] + 90 < GameDataTables.ownedItems[4]) {
                        battleItems[4] += 90;
                    } else if (battleItems[4] + 9 < GameDataTables.ownedItems[4]) {
                        battleItems[4] += 9;
                    } else {
                        battleItems[4]++;
                    }
                }
            } else if (phase == 4) {
                // Drains each eligible slot's pool into its level progress a little per tick. The
                // step is 1, or a fifth of the pool when it exceeds 5: 30 drains 6, leaving 24,
                // which drains 4. Units with a level of 34 or more are skipped.
                if (resultPage == 2) {
                    for (i = 1; i < deck.length; i++) {
                        int unitKind = deck[i];
                        if (unitKind != -1 && (GameDataTables.unitKindLevels[unitKind] < 34 && slotExpPool[i - 1] > 0)) {
                            int plus = 1;
                            if (slotExpPool[i - 1] > 5) {
                                plus = slotExpPool[i - 1] / 5;
                            }
                            slotExpPool[i - 1] -= plus;
                            slotExp[i - 1] += plus;
                            // The level resets to 0 on level-up, so progress past the threshold is
                            // dropped. With level 3 the threshold is 80.
                            if (slotExp[i - 1] >= GameDataTables.unitKindLevels[unitKind] * 10 + 50) {
                                slotExp[i - 1] = 0;
                                slotLevelUps[i - 1]++;
                            }
                        }
                    }
                }
            } else if (phase == 2 || phase == 3 || phase == 6) {
                int j2;
                if (debugLog) {
                    MMain.logMessage("RUN CHK 0");
                }
                if (phase == 2) {
                    setClock(1);
                    if (battleSeconds > spawnDelay) {
                        if (!musicStarted) {
                            playBattleMusic(0);
                        }
                    }
                    {
                        // A running player timer grows by playerSpawnRate and spawns at
                        // characterStats[id][9] * 6. A value of 10 gives 60, reached in 20 ticks at
                        // playerSpawnRate 3. Any running timer marks the player cell as summoning.
                        boolean active = false;
                        for (j2 = 0; j2 < 5; j2++) {
                            if (spawnTimers[j2] > 0) {
                                spawnTimers[j2] += playerSpawnRate;
                                if (spawnTimers[j2] >= GameDataTables.characterStats[deck[j2]][9] * 6) {
                                    spawnTimers[j2] = 0;
                                    spawnActor(deck[j2], slotItems[j2], -1, -1);
                                    // Slot 0 earns no experience. Slots 1..4 gain 6 per spawn in
                                    // gameMode 0 or 2 and 3 otherwise, only while below 200.
                                    if (j2 > 0 && GameDataTables.unitKindLevels[deck[j2]] < 34 && slotExpPool[j2 - 1] < 200) {
                                        if (gameMode == 0 || gameMode == 2) {
                                            slotExpPool[j2 - 1] += 6;
                                        } else {
                                            slotExpPool[j2 - 1] += 3;
                                        }
                                    }
                                    slotItems[j2] = -1;
                                }
                                active = true;
                            }
                        }
                        for (j2 = 0; j2 < 4; j2++) {
                            if (heroSkillCooldowns[j2] > 0) {
                                heroSkillCooldowns[j2]++;
                                if (heroSkillCooldowns[j2] >= GameDataTables.characterStats[57 + j2][9] * 6) {
                                    heroSkillCooldowns[j2] = 0;
                                }
                            }
                        }
                        buildings[playerCastleCell].summoning = active;
                    }
                    // The event ends once tapEventTicks passes 150. Until then barrageActive drops missiles,
                    // and without it the screen shakes on alternate frames, harder once tapEventPower
                    // exceeds 50.
                    if (tapEventPower > 0) {
                        tapEventTicks++;
                        if (tapEventTicks > 150) {
                            tapEventPower = 0;
                            shakeX = 0;
                            shakeY = 0;
                        } else if (barrageActive) {
                            if (barrageTicks % 5 == 0) {
                                // Every fifth barrageTicks value picks the next of the three missile
                                // slots and moves the drop 30 further right: 0 uses slot 0 at +0,
                                // 5 slot 1 at +30, 10 slot 2 at +60, 15 slot 0 at +90. A slot
                                // still active is skipped.
                                j2 = (barrageTicks / 5) % 3;
                                if (!barrageMissiles[j2].active) {
                                    barrageMissiles[j2].spawn(barrageX + identity((barrageTicks / 5) * 30), -MMain.randomInt(5) * 20, false);
                                }
                            }
                            // The post-increment compares the old value, so the drops stop after
                            // barrageTicks passes 50.
                            if (barrageTicks++ > 50) {
                                barrageActive = false;
                                tapEventPower = 0;
                            }
                        } else {
                            if (tapEventPower > 50) {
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
                        if (barrageMissiles[j].active) {
                            barrageMissiles[j].update();
                        }
                        if (barrageMissiles[j].effects != null) {
                            for (j2 = 0; j2 < barrageMissiles[j].effectCount; j2++) {
                                barrageMissiles[j].effects[j2].update();
                            }
                        }
                        if (barrageMissiles[j].particles != null) {
                            for (j2 = 0; j2 < 4; j2++) {
                                if (barrageMissiles[j].particles[j2] != null && barrageMissiles[j].particles[j2].active) {
                                    barrageMissiles[j].particles[j2].update();
                                }
                            }
                        }
                    }
                }

                if (debugLog) {
                    MMain.logMessage("RUN CHK 1");
                }
                if (phase == 2) {
                    boolean active = false;
                    if (waveScript != null) {
                        advanceSpawnQueue();
                        for (j = 5; j < 26; j++) {
                            if (spawnTimers[j] > 0) {
                                // Maps timer index 5..25 to enemy action 21..41, so j 5 spawns
                                // action 21.
                                int action = j + 21 - 5;
                                spawnTimers[j] += enemySpawnRate;
                                if (spawnTimers[j] >= GameDataTables.characterStats[action][9] * 6 - enemySpawnHaste) {
                                    // Rows stagger by the enemy count modulo 5, giving five
                                    // vertical positions from GameConstants.groundY.
                                    spawnMonster((byte) action, j, enemyCastleX - attackPower[action] * 3, GameConstants.groundY + (monsterCount % 5) * identity(4));
                                }
                                active = true;
                            }
                        }
                    }
                    buildings[enemyCastleCell].summoning = active;
                } else if (phase == 3 || phase == 6) {
                    phaseTicks++;
                    if (phase == 6) {
                        // gameMode 1 leaves after 20 ticks. The other modes start looping sound 15
                        // at tick 50 and leave at tick 200. The return skips every later step of
                        // this tick.
                        if (gameMode == 1) {
                            if (phaseTicks == 20) {
                                soundPlayer.playSoundAtStreamVolume(15, false);
                                MMain.switchScene(game.menuScene, -1);
                                return;
                            }
                        } else {
                            if (phaseTicks == 200) {
                                soundPlayer.stopMusic();
                                MMain.switchScene(game.menuScene, 2);
                                return;
                            } else if (phaseTicks == 50) {
                                soundPlayer.playSoundAtStreamVolume(15, true);
                            }
                        }
                    } else if (phase == 3) {
                        // After 80 ticks the phase changes to 4 only once popupOpen is false,
                        // so it can wait longer.
                        if (phaseTicks > 80) {
                            if (!popupOpen) {
                                setPhase((byte) 4);
                            }
                        } else {
                            if (phaseTicks == 10) {
                                if (gameMode == 0 && chapterBossStage) {
                                    soundPlayer.playSoundAtStreamVolume(56, false);
                                }
                            } else if (phaseTicks == 50) {
                                soundPlayer.playSoundAtStreamVolume(14, false);
                            }
                        }
                    }
                }

                if (debugLog) {
                    MMain.logMessage("RUN CHK 3 tot partner : " + allyCount);
                }
                for (i = 0; i < allyCount; i++) {
                    if (allies != null && allies[i] != null) {
                        if (allies[i].visible) {
                            allies[i].update();
                        }
                        for (j = 0; j < 3; j++) {
                            if (allies[i].debris[j].active) {
                                allies[i].debris[j].update();
                            }
                        }
                        if (allies[i].hasMissiles) {
                            // An exception while updating one partner's parts is logged and ends
                            // that partner's part loop only; the hit slots and the other allies
                            // are still updated.
                            try {
                                for (j = 0; j < allies[i].missileCount; j++) {
                                    if (allies[i].missiles[j] != null) {
                                        if (allies[i].missiles[j].active) {
                                            allies[i].missiles[j].update();
                                        }
                                        if (allies[i].missiles[j].effects != null) {
                                            for (j2 = 0; j2 < allies[i].missiles[j].effectCount; j2++) {
                                                if (allies[i].missiles[j].effects[j2] != null) {
                                                    allies[i].missiles[j].effects[j2].update();
                                                }
                                            }
                                        }
                                        if (allies[i].missiles[j].particles != null) {
                                            for (j2 = 0; j2 < 4; j2++) {
                                                if (allies[i].missiles[j].particles[j2] != null && allies[i].missiles[j].particles[j2].active) {
                                                    allies[i].missiles[j].particles[j2].update();
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                MMain.logMessage("MSL EXEP : " + e);
                            }
                        }
                        for (j = 0; j < allies[i].effectCount; j++) {
                            if (allies[i].effects[j] != null && allies[i].effects[j].alive) {
                                allies[i].effects[j].update();
                            }
                        }
                    }
                }

                if (debugLog) {
                    MMain.logMessage("RUN CHK 4 tot enemy : " + monsterCount);
                }
                // Same traversal as for allies, without the exception guard. Effects
                // additionally need their alive flag set.
                for (i = 0; i < monsterCount; i++) {
                    if (monsters != null && monsters[i] != null) {
                        if (monsters[i].visible) {
                            monsters[i].update();
                            if (chapterBossStage && monsters[i].deathTicks > 0) {
                                activeEffect.update();
                            }
                        }

                        for (j = 0; j < 3; j++) {
                            if (monsters[i].debris[j] != null && monsters[i].debris[j].active) {
                                monsters[i].debris[j].update();
                            }
                        }
                        if (monsters[i].hasMissiles) {
                            for (j = 0; j < monsters[i].missileCount; j++) {
                                if (monsters[i].missiles[j] != null) {
                                    if (monsters[i].missiles[j].active) {
                                        monsters[i].missiles[j].update();
                                    }
                                    if (monsters[i].missiles[j].effects != null) {
                                        for (j2 = 0; j2 < monsters[i].missiles[j].effectCount; j2++) {
                                            if (monsters[i].missiles[j].effects[j2] != null && monsters[i].missiles[j].effects[j2].alive) {
                                                monsters[i].missiles[j].effects[j2].update();
                                            }
                                        }
                                    }
                                    if (monsters[i].missiles[j].particles != null) {
                                        for (j2 = 0; j2 < 4; j2++) {
                                            if (monsters[i].missiles[j].particles[j2] != null && monsters[i].missiles[j].particles[j2].active) {
                                                monsters[i].missiles[j].particles[j2].update();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (j = 0; j < monsters[i].effectCount; j++) {
                            if (monsters[i].effects[j] != null && monsters[i].effects[j].alive) {
                                monsters[i].effects[j].update();
                            }
                        }
                    }
                }
                if (debugLog) {
                    MMain.logMessage("RUN CHK 5");
                }
                for (i = 0; i < 6; i++) {
                    if (itemDrops != null && itemDrops[i] != null && itemDrops[i].visible) {
                        itemDrops[i].update();
                    }
                }
                if (debugLog) {
                    MMain.logMessage("RUN CHK 6");
                }
                // Each board cell needs six debris entries. A tower with particles needs four
                // non-null particle entries.
                for (i = 0; i < buildingCount; i++) {
                    if (buildings != null && buildings[i] != null) {
                        if (buildings[i].alive) {
                            buildings[i].update();
                        }
                        if (buildings[i].blast != null) {
                            if (buildings[i].blast.alive) {
                                buildings[i].blast.update();
                            }
                        }
                        for (j = 0; j < 6; j++) {
                            if (buildings[i].debris[j] != null && buildings[i].debris[j].active) {
                                buildings[i].debris[j].update();
                            }
                        }
                        if (buildings[i].tower != null) {
                            if (buildings[i].tower != null) {
                                if (buildings[i].tower.active) {
                                    buildings[i].tower.update();
                                }
                                if (buildings[i].tower.effects != null) {
                                    for (j2 = 0; j2 < buildings[i].tower.effectCount; j2++) {
                                        if (buildings[i].tower.effects[j2] != null) {
                                            buildings[i].tower.effects[j2].update();
                                        }
                                    }
                                }
                                if (buildings[i].tower.particles != null) {
                                    for (j2 = 0; j2 < 4; j2++) {
                                        if (buildings[i].tower.particles[j2].active) {
                                            buildings[i].tower.particles[j2].update();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (waves[i].alive) {
                        waves[i].update();
                    }
                    if (altEffects[i].alive) {
                        altEffects[i].update();
                    }
                    if (effects[i].alive) {
                        effects[i].update();
                    }
                    if (spins[i].alive) {
                        spins[i].update();
                    }
                }
                // カーソルを0〜4の範囲で巡回させる
                if (cursorSlideDir == 1) {
                    cursorSlideOffset -= 10;
                    if (cursorSlideOffset <= -50) {
                        cursorSlideOffset = 50;
                        if (cursor == 4) {
                            cursor = 0;
                        } else {
                            cursor++;
                        }
                    } else if (cursorSlideOffset == 0) {
                        cursorSlideDir = -1;
                    }
                } else if (cursorSlideDir == 0) {
                    cursorSlideOffset += 10;
                    if (cursorSlideOffset >= 50) {
                        cursorSlideOffset = -50;
                        if (cursor == 0) {
                            cursor = 4;
                        } else {
                            cursor--;
                        }
                    } else if (cursorSlideOffset == 0) {
                        cursorSlideDir = -1;
                    }
                }
                if (shakeType > -1) {
                    shakeTicks++;
                    // The shake lasts half the motion vector row's length in ticks.
                    if (shakeTicks >= GameDataTables.shakeOffsets[shakeType].length / 2) {
                        shakeType = -1;
                    }
                }
                if (weatherType != -1 && stateTicks % 10 == 0) {
                    spawnWeatherParticle();
                }
                for (i = 0; i < 20; i++) {
                    if (snowSprites[i].alive) {
                        snowSprites[i].update();
                    }
                }
                // Runs after every entity update, in this order.
                updateWorld();
                updateUi();
                updateCounters();
            }
            if (resultPageTicks > 0) {
                resultPageTicks++;
            }
            if (nextStageTicks > 0) {
                nextStageTicks++;
                // On tick 11 the level ends. gameMode 2 and 4 use dungeonFloor, capped at 100. On
                // every tenth value, gameMode 2 raises MMain.unlockedBosses until it reaches 6 and then
                // shows message 16 instead of switching scene.
                if (nextStageTicks == 11) {
                    if (gameMode == 2 || gameMode == 4) {
                        if (dungeonFloor < 100) {
                            ++dungeonFloor;
                        }
                        if (dungeonFloor % 10 == 0) {
                            if (gameMode == 2) {
                                if (MMain.unlockedBosses < 6) {
                                    MMain.unlockedBosses++;
                                    saveProgress();
                                    MMain.switchScene(game.menuScene, 2);
                                } else {
                                    openPopup(16, (byte) 0);
                                    saveProgress();
                                }
                            } else {
                                saveProgress();
                                MMain.switchScene(game.menuScene, 2);
                            }
                        } else {
                            // Progress is saved before the arrays are released, and the key queue
                            // is drained before initLevel rebuilds the level.
                            saveProgress();
                            releaseArrays();
                            resetFrameCaches();
                            initLevel();
                        }
                    } else {
                        // Other game modes go on to the next stage, so saveProgress sees the won
                        // stage as stageId - 1; after stage 99 the scene switches with argument 1.
                        stageId += 1;
                        saveProgress();
                        if (stageId == 100) {
                            MMain.switchScene(game.menuScene, 1);
                            return;
                        }
                        releaseArrays();
                        resetFrameCaches();
                        initLevel();
                    }
                } else if (nextStageTicks > 20) {
                    nextStageTicks = 0;
                }
            }
            if (retryTicks > 0) {
                retryTicks += 1;
                if (retryTicks < 12) {
                    if (retryTicks == 11) {
                        soundPlayer.playSoundAtStreamVolume(15, true);
                    } else if (retryTicks == 2) {
                        soundPlayer.playSoundAtStreamVolume(35, false);
                    }
                } else {
                    int unitKind;
                    // The battle's items and gold are copied into GameDataTables.ownedItems.
                    for (int i2 = 0; i2 < battleItems.length; i2++) {
                        GameDataTables.ownedItems[i2] = battleItems[i2];
                    }
                    // 経験値加算
                    for (int i2 = 0; i2 < slotExp.length; i2++) {
                        // Half of each eligible slot's pool is added to the unit's stored exp.
                        // At most one level-up happens per commit: a pool of 30 adds 15, and
                        // reaching unitKindLevels*10 + 50 raises the level and clears the exp.
                        if (deck[i2 + 1] != -1 && GameDataTables.unitKindLevels[deck[i2 + 1]] < 34) {
                            unitKind = deck[i2 + 1];
                            GameDataTables.unitKindExp[unitKind] += (slotExpPool[i2] / 2);
                            if (GameDataTables.unitKindExp[unitKind] >= GameDataTables.unitKindLevels[unitKind] * 10 + 50) {
                                slotExp[i2] = 0;
                                slotLevelUps[i2]++;
                                GameDataTables.unitKindExp[unitKind] = 0;
                                GameDataTables.unitKindLevels[unitKind]++;
                            }
                        }
                    }
                    // Stats are refreshed before teardown. retryTicks is cleared last, so the commit
                    // runs only once.
                    saveGame();
                    releaseArrays();
                    resetFrameCaches();
                    initLevel();
                    retryTicks = 0;
                }
            }
            if (blinkTicks > 0) {
                blinkTicks++;
                if (blinkTicks > 15) {
                    blinkTicks = 0;
                }
            }

            // Every visible one of the 20 coin effects (GameView.coinEffects) moves on each unpaused tick.
            for (i = 0; i < 20; i++) {
                if (GameView.coinEffects[i].visible) {
                    GameView.coinEffects[i].updateFlyUp();
                }
            }

            setRepaint(this);

            if (debugLog) {
                MMain.logMessage("END RUN..............");
            }
        }
    }

    /*
     * Holds the state of one game screen and drives its per-frame board scrolling, wave spawning,
     * sprite depth order and all touch input. Touch handling scales raw pixels into layout space, then
     * routes each touch by the dialog flag, any pending popup id, the current phase and sub-states such
     * as dialogPage, prepPage and battleFlag. Each route hit-tests GameResources.uiRects and changes
     * fields that other methods read. slideBoard moves the camera counters and every active sprite
     * array by the same distance, so their relative layout holds. advanceSpawnQueue drains a circular
     * spawn queue first, and only then loads the next wave from five-byte records in waveScript.
     */
    int exitRequest;
    int oldStartX;
    int startX;
    int maxScroll;
    int markerX;
    boolean skipSpawns;
    int selectedCol;
    int selectedRow;
    int stepCounter;
    int cursorIndex;
    boolean seccProcessed;
    int cameraOffset;
    boolean unpacked;
    int selectedLane;
    int swipeTicks;
    SpriteEffect2 activeMarker;
    Bitmap[] unitImages = null;
    /**
     * One flag per 3x3 grid cell; a new pick clears all flags first, so at most one is set after a
     * pick.
     */
    boolean[] pickedFlags = new boolean[9];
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
    	// Step size per call depends on phase: phase 2 uses screenWidth/20 (800 gives 40) and counts
    	// swipeTicks, phase 0 uses scrollSpeed/20, and any other phase gives 0, so nothing moves but
    	// the stop checks still run.
    	int distance;
		if(phase == 2) {
    		distance = MMain.screenWidth/20;
    		swipeTicks++;
    	} else if(phase == 0) {
    		distance = scrollSpeed/20;
    	} else {
    		distance = 0;
    	}

		// Stage 1 slides content left and grows viewRight until it passes maxScroll; stage 0 slides it
		// back and shrinks viewRight until it falls below screenWidth; a negative step ends either
		// slide by setting -1.
		if(introStage == 1) {
			if(distance<0) {
				introStage = -1;
				return;
			}
    		// Past the end, only phase 0 can turn the slide around, and only after confirmed.
    		// When gameMode is 2 the turn is checked on every tenth dungeonFloor tick: the first such
    		// tick clears confirmed and sets seccProcessed, and a later tenth tick that finds
    		// confirmed set flips to stage 0.
    		if(viewRight > maxScroll) {
    			if(phase == 0) {
    				if(gameMode == 2 && dungeonFloor%10 == 0) {
    					if(!seccProcessed) {
    						seccProcessed = true;
    						confirmed = false;
    					} else if(confirmed) {
    						introStage = 0;
    						seccProcessed = false;
    					}
    				} else if(confirmed) {
    					introStage = 0;
    				}
    			}
    			return;
    		}
    		// Every position counter and every active sprite shifts by the same amount; leaving
    		// one out would make it drift against the rest of the board.
    		viewRight += distance;
    		oldStartX -= distance;
    		startX -= distance;
    		markerX -= distance;
    		cameraOffset += distance;

			for(int i=0; i<buildingCount; i++)
				if(buildings[i].alive)
					buildings[i].shiftX(-distance);

			for(int i=0; i<animatorCapacity; i++)
				if(animations[i] != null && animations[i].visible)
					animations[i].movePosX(-distance);

			// The fixed bound of 10 needs waves, altEffects, effects and spins to each hold at least
			// ten non-null entries.
			for(int i=0; i<10; i++) {
				if(waves[i].alive)
					waves[i].move(-distance, 0);
				if(altEffects[i].alive)
					altEffects[i].move(-distance, 0);
				if(effects[i].alive)
					effects[i].move(-distance, 0);
				if(spins[i].alive) {
					spins[i].move(-distance, 0);
				}
			}
    	} else if(introStage == 0) {
			if(distance<0) {
				introStage = -1;
				return;
			}
    		// While stopped at the left end in phase 0, keyProc runs once per call instead of
    		// sliding.
    		if(MMain.screenWidth > viewRight) {
    			if(phase == 0)
    				keyProc();
    			return;
    		}
    		// Mirror of the stage 1 step with every sign reversed.
    		viewRight -= distance;
    		oldStartX += distance;
    		startX += distance;
    		cameraOffset -= distance;
    		markerX += distance;

			for(int i=0; i<buildingCount; i++)
				if(buildings[i].alive)
					buildings[i].shiftX(distance);

			for(int i=0; i<animatorCapacity; i++)
				if(animations[i] != null && animations[i].visible)
					animations[i].movePosX(distance);

			for(int i=0; i<10; i++) {
				if(waves[i].alive)
					waves[i].move(distance, 0);
				if(altEffects[i].alive)
					altEffects[i].move(distance, 0);
				if(effects[i].alive)
					effects[i].move(distance, 0);
				if(spins[i].alive) {
					spins[i].move(distance, 0);
				}
			}
    	}
    }

    public void advanceSpawnQueue() {
    	byte[] waveKinds;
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
    		// Waves cycle 1..waveScriptSteps; with waveScriptSteps 3, wave 3 goes back to 1.
    		if(wave>=waveScriptSteps) {
    			wave = 1;
    		} else {
    			wave++;
    		}
    		// Each wave uses a five-byte record: two single bytes, then three bytes copied into
    		// waveKinds. Wave 2 gives st=5, reads bytes 5 and 6, and copies bytes 7 to 9. waveScript
    		// must hold at least wave*5 bytes, or arraycopy throws.
    		int st = (wave-1)*5;
    		System.gc();
			waveKinds = new byte[3];
			MMain.logMessage("st : "+st+" / monCrtData.length : "+waveScript.length);
			System.arraycopy(waveScript, st+2, waveKinds, 0, 3);
			prepareWave(wave, waveScript[st], waveScript[st+1], waveKinds);
    	}
    }

    public void updateEnemySpawnHaste() {
		// The first argument grows by 20 per difficulty level, so level 2 passes 110.
		enemySpawnHaste = MMain.scaleValue(difficultyLevel*20+70, hitMonsterX, startX);
	}

	/**
	 * Exchange sort over the first animatorCount entries, ascending by getPosY. A swap happens only
	 * when the entry at i is visible. getPosY is called on both entries, so every slot below
	 * animatorCount must be non-null.
	 */
	public void sortSpritesByDepth() {
		for(int i=0; i<animatorCount-1; ++i)
			for(int j=i+1; j<animatorCount; ++j) {
				if(animations[i].visible && animations[i].getPosY() > animations[j].getPosY()) {
					SpriteAnimator temp = animations[i];
					animations[i] = animations[j];
					animations[j] = temp;
				}
			}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!inputLocked) {
			touchHandling = true;
	        // Maps raw pixels into layout space by screenHeight/displayHeight; with 480 and 960, a
	        // raw x of 300 becomes 150.
	        float touchX = event.getX() * MMain.screenHeight / MMain.displayHeight;
	        float touchY = event.getY() * MMain.screenHeight / MMain.displayHeight;

	        if (event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	            downX = event.getX();
	            downY = event.getY();

				// With the dialog open, the settings toggles are tested first, and each returns as
				// soon as it is hit.
				if(inDialog) {
					// Turning sound on plays sound 20 as feedback; both toggles persist through
					// saveOptions.
					if(MMain.isPointInFrame(GameResources.uiRects[21], touchX, touchY)) {
						if(MMain.soundOn) {
							MMain.soundOn = false;
						} else {
							MMain.soundOn = true;
							soundPlayer.playSoundAtStreamVolume(20, false);
						}
						saveOptions();
						return true;
					}
					if(MMain.isPointInFrame(GameResources.uiRects[22], touchX, touchY)) {
						// Music on restarts battle music 1 when bossWave and bossMusicCue are both
						// set, otherwise battle music 0; music off stops the player.
						if(MMain.musicOn) {
							MMain.musicOn = false;
							soundPlayer.stopMusic();
						} else {
							MMain.musicOn = true;
							if(bossWave && bossMusicCue) {
								playBattleMusic(1);
							} else {
								playBattleMusic(0);
							}
						}
						saveOptions();
						return true;
					}
					// These two buttons do not return, so the same touch still goes on to the
					// popup and phase checks below.
					if(MMain.isPointInFrame(GameResources.uiRects[44], touchX, touchY)) {
						if(dialogPage == 0) {
							inDialog = false;
							if(bossWave && bossMusicCue) {
								playBattleMusic(1);
							} else {
								playBattleMusic(0);
							}
						} else
							handleKey(4);
					} else if(MMain.isPointInFrame(GameResources.uiRects[43], touchX, touchY)) {
						exitRequest = 1;
						inDialog = false;
					}
					// a popup on top of the dialog takes the touch first
					if(popupOpen) {
						// Throughout the snowSprites, rect 52 confirms and rect 53 cancels. Every
						// branch returns true, so an open popup swallows touches anywhere else on
						// screen.
						if(popupId == 20) {
							if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
								soundPlayer.stopMusic();
								inDialog = false;
								popupOpen = false;
				        		MMain.switchScene(game.menuScene, 2);
				        		if(!MMain.reviewAsked && MMain.stagesCleared>20) {
				    				game.showReviewRequest();
				        		}
								return true;
							}
							if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY))
								popupOpen = false;
				    		return true;
						}
						if(popupId == 25) {
							if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
								popupOpen = false;
				        		game.showTextInput(strPopup[25], (byte)0);
								return true;
							}
							if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY))
								popupOpen = false;
				    		return true;
						}
						// Confirm copies kinds and levels into rankingStats, skipping zero kinds,
						// then opens screen 7; cancel clears enteredNickname and shows message 25.
						if(popupId == 28) {
							if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
								popupOpen = false;
								for(int i=0; i<4; i++) {
									byte kind = deck[i+1];
									if(kind>0) {
										MMain.rankingStats[i] = kind;
										MMain.rankingStats[i+4] = GameDataTables.unitKindLevels[kind];
									}
								}
								game.request((byte)7, new String[] {null, null, null});
								return true;
							}
							if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY)) {
								popupOpen = false;
								MMain.enteredNickname = null;
				        		game.showTextInput(strPopup[25], (byte)0);
							}
							return true;
						}
						// Confirm restarts play in mode 4 with dungeonFloor set to selectedIdx*10;
						// releaseArrays, resetFrameCaches and initLevel run in that order.
						if(popupId == 36) {
							if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
								inDialog = false;
	    						popupOpen = false;
	    						setGameMode((byte)4);
	    						dungeonFloor = selectedIdx*10;
								soundPlayer.stopMusic();
				                releaseArrays();
				                resetFrameCaches();
				                initLevel();
				                return true;
							}
							if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY))
								popupOpen = false;
							return true;
						}
						// For any other popup id, only rect 54 dismisses it.
						if(MMain.isPointInFrame(GameResources.uiRects[54], touchX, touchY))
							popupOpen = false;
						return true;
					}

					// Four entries stacked 115 apart are matched by shifting touchY against rect
					// 41; a touch at rect41.y+230 hits i=2. The first touch selects an entry, and
					// a second touch on the same entry acts on it: 3 shows popup 20, 2 opens
					// screen 7 or a popup, anything else sets panelMotion 1.
					if(dialogPage == 0) {
						for(int i=0; i<4; i++) {
							if(MMain.isPointInFrame(GameResources.uiRects[41], touchX, touchY-i*115)) {
								// a second touch on the selected entry confirms it
								if(dialogAction == i) {
									if(dialogAction == 3) {
										openPopup(20, (byte)1);
									} else if(dialogAction == 2) {
										// When nickname is set, the slots are copied the
										// same way as in popup 28; otherwise stagesCleared below 40
										// shows popup 30 and any higher value shows 25.
										if(MMain.nickname != null) {
											for(int j=0; j<4; j++) {
												byte kind = deck[j+1];
					    						if(kind>0) {
					    							MMain.rankingStats[j] = kind;
					    							MMain.rankingStats[j+4] = GameDataTables.unitKindLevels[kind];
					    						}
					    					}
											game.request((byte)7, new String[] {null, null, null});
					    				} else if(MMain.stagesCleared<40) {
					    					openPopup(30, (byte)0);
					    				} else {
					    					openPopup(25, (byte)1);
					    				}
									} else {
										panelMotion = 1;
									}
								}
								dialogAction = i;
							}
						}
						return true;
					}
					if(dialogPage == 5) {
						if(castleBuilding == 0) {
							// A pending popup here resets visited so that only index 0 stays true.
							if(popupOpen) {
								for(int i=0; i<visited.length; i++)
									visited[i] = false;
								visited[0] = true;
								popupOpen = false;
								return true;
							}
							// Buying needs buildPoints at least castleLevel*50+150 and
							// battleItems[4] at least castleLevel*300+400, so castleLevel 1 needs 200 and
							// 700. Popup 6 reports too few points, 11 too little gold, and 18
							// a castleLevel of 4 or more.
							if(MMain.isPointInFrame(GameResources.uiRects[46], touchX, touchY)) {
								if(castleLevel<4) {
									if(buildPoints>=castleLevel*50+150) {
										if(battleItems[4]>=castleLevel*300+400) {
											castleBuilding = 1;
											castleBuildTicks = 0;
											return true;
										}
										openPopup(11, (byte)0);
										return true;
									}
									openPopup(6, (byte)0);
									return true;
								}
								openPopup(18, (byte)0);
								return true;
							}
						}
						return true;
					}
					if(dialogPage == 2) {
						// In this sub-view, rect 33 goes back and resets the selection. Six icons
						// come from mapNodeOffsets[1]: the centred box selects an icon, and the box
						// 80 higher can open popup 36, gated on selectedIdx against unlockedBosses-1.
						if(bossListShown == 1) {
							if(MMain.isPointInFrame(GameResources.uiRects[33], touchX, touchY)) {
			    				bossListShown = 0;
			    				unpacked = false;
			    				selectedIdx = 0;
								return true;
			    			}
							for(int i=0; i<6; i++) {
								int px = GameDataTables.mapNodeOffsets[1][i*2];
								int py = GameDataTables.mapNodeOffsets[1][i*2+1];
								int[] guide = {px-40, py-40, 80, 80};
								if(MMain.isPointInFrame(new int[] {px-40, py-120, 80, 80}, touchX, touchY)) {
									if(selectedIdx<=MMain.unlockedBosses-1)
										openPopup(36, (byte)1);
								} else if(MMain.isPointInFrame(guide, touchX, touchY)) {
									selectedIdx = i;
								}
							}
							return true;
						}
						// Entering the sub-view needs stagesCleared above 99; otherwise
						// showNotice(0) runs instead.
						if(MMain.isPointInFrame(GameResources.uiRects[34], touchX, touchY)) {
							if(MMain.stagesCleared>99) {
								bossListShown = 1;
			        			unpacked = false;
			    				selectedIdx = 0;
			    				return true;
							}
							showNotice(0);
							return true;
						}
						if(unpacked) {
							// The grid has 10 or 15 cells, five per row, each 170 wide and 120
							// tall, so i=7 is column 2, row 1. Chapter 0 uses i itself as stageId;
							// other chapters add i+1 to their chapterBosses entry. The loop does not
							// break after a hit.
							int count = selectedIdx==0 ? 10 : 15;
							for(int i=0; i<count; i++) {
								if(MMain.isPointInFrame(GameResources.uiRects[35], touchX-i%5*170, touchY-i/5*120)) {
									inDialog = false;
									setGameMode((byte)3);
									if(selectedIdx==0) {
				    					stageId = (byte)i;
									} else {
										stageId = (byte)(GameDataTables.chapterBosses[(selectedIdx-1)*2]+i+1);
									}
									releaseArrays();
					                resetFrameCaches();
					                initLevel();
								}
							}
							return true;
						}
						// Up to seven chapter icons. A touch on the box above an icon only unpacks
						// that chapter when it is already selected and its chapterOpen entry is
						// above zero.
						int chapterCount = this.openChapterCount;
						if(chapterCount > 7)
							chapterCount = 7;
						for(int i=0; i<chapterCount; i++) {
							int px = GameDataTables.mapNodeOffsets[0][i*2];
							int py = GameDataTables.mapNodeOffsets[0][i*2+1];
							int[] guide = {px-75, py-40, 150, 150};
							if(MMain.isPointInFrame(new int[] {px-75, py-160, 120, 120}, touchX, touchY)) {
								if(selectedIdx == i && GameDataTables.chapterOpen[selectedIdx]>0) {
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
				// does inside the dialog, id 8 confirms with openDialog(0), and any other id is
				// dismissed by any touch.
				if(popupOpen) {
					if(popupId == 16) {
						if(MMain.isPointInFrame(GameResources.uiRects[54], touchX, touchY)) {
							popupOpen = false;
							MMain.switchScene(game.menuScene, 2);
						}
						return true;
					}
					if(popupId == 20) {
						if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
							soundPlayer.stopMusic();
							inDialog = false;
							popupOpen = false;
			        		MMain.switchScene(game.menuScene, 2);
			        		if(!MMain.reviewAsked && MMain.stagesCleared>20) {
			    				game.showReviewRequest();
			        		}
							return true;
						}
						if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY))
							popupOpen = false;
						return true;
					}
					if(popupId == 8) {
						if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
							openDialog(0);
							popupOpen = false;
							return true;
						}
						if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY))
							popupOpen = false;
						return true;
					}
					popupOpen = false;
					return true;
				}

	    		if(phase == 6) {
	    			handleKey(82);
	    		} else if(phase == 3) {
	    			handleKey(82);
	    		} else if(phase == 4) {
	    			// Rect 25 stages reward 16 with tip 4, and rect 26 stages reward 17 with tip
	    			// 8. Confirming writes the staged value into both ownedUnits[5] and
	    			// benchSlots[5] and moves to panel 1.
	    			if(resultPage == 4) {
	    				if(rewardPending) {
	    					if(MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY)) {
		    					benchSlots[5] = GameDataTables.ownedUnits[5] = (byte)rewardTimer;
								resultPage = 1;
	    					} else if(MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY)) {
	    						rewardPending = false;
	    					}
	    				} else if(MMain.isPointInFrame(GameResources.uiRects[25], touchX, touchY)) {
	    					rewardTimer = 16;
	    					rewardTipText = strUnitTip[4].toCharArray();
	    					rewardPending = true;
	    				} else if(MMain.isPointInFrame(GameResources.uiRects[26], touchX, touchY)) {
	    					rewardTimer = 17;
	    					rewardTipText = strUnitTip[8].toCharArray();
	    					rewardPending = true;
	    				}
	    			} else if(resultPage == 2) {
	    				handleKey(82);
	    			} else {
	    				handleKey(82);
	    			}
	    		} else if(phase == 0) {
	    			handleKey(82);
	    		} else if(phase == 12) {
	    			handleKey(82);
	    		} else if(phase == 11) {
	    			handleKey(82);
	    		} else if (phase == 1) {
	            	// While a promotion runs, phase 1 ignores touches; rect 4 is skipped whenever a
	            	// popup is pending.
	            	if(promotionActive)
	            		return true;
	            	if(!popupOpen && MMain.isPointInFrame(GameResources.uiRects[4], touchX, touchY))
	            		handleKey(4);
	                if (prepPage == 0) {
	                	// Rect 17 starts the finishing transition only when deckCount is above 1;
	                	// rect 18 sets prepSlide without any transition.
	                	if(MMain.isPointInFrame(GameResources.uiRects[17], touchX, touchY)) {
	                		if(deckCount>1) {
			            		prepSlide = 2;
			            		finishing = true;
			        			startTransition(true);
		                	}
		                } else if(MMain.isPointInFrame(GameResources.uiRects[18], touchX, touchY)) {
		                	prepSlide = 2;
		            	} else if(!MMain.isPointInFrame(GameResources.uiRects[23], touchX, touchY)) {
			                // Bench slots sit 130 apart. The 3x3 grid uses cells 130 by 160, so
			                // i=5 is column 2, row 1. The first touch on a cell picks it and loads
			                // its preview; a second touch on the same cell calls moveBenchUnitToDeck.
			                for(int i=0; i<4; i++) {
			                	if(MMain.isPointInFrame(GameResources.uiRects[19], touchX-i*130, touchY))
			                		returnDeckUnitToBench(i);
			                }
		                	for(int i=0; i<9; i++) {
		                		if(MMain.isPointInFrame(GameResources.uiRects[8], touchX-i%3*130, touchY-i/3*160)) {
		                			if(!pickedFlags[i]) {
		                				for(int j=0; j<pickedFlags.length; j++) {
		                					pickedFlags[j] = false;
		                				}
		                				pickedFlags[i] = true;
		                				selectedCol = 0;
		                				selectedRow = 0;
				                		selectedSlot = i;
				                		soundPlayer.playSoundAtStreamVolume(31, false);
				                		loadBenchPreview();
				                		continue;
		                			}
		                			moveBenchUnitToDeck();
		                		}
		                	}
		                } else if(promotedUnitType != -1 && (benchUnitType-1)*2+1 > 0) {
	                		if(GameDataTables.unitKindLevels[benchUnitType]>=GameDataTables.promotions[(benchUnitType-1)*2+1]) {
	                			promotionTicks = 0;
	                			promotionActive = true;
	                		} else {
	                			openPopup(5, (byte)0);
	                		}
		                }
	                } else if(prepPage == 2) {
	                	// Rect 7 first backs out of battleFlag 2; otherwise it starts a
	                	// transition. battleFlag is read again below, so clearing it lets the lane
	                	// checks run on the same touch.
	                	if(MMain.isPointInFrame(GameResources.uiRects[17], touchX, touchY)) {
	                		if(deckCount>1) {
			            		prepSlide = 2;
			            		finishing = true;
			        			startTransition(true);
		                	}
	                	} else if(MMain.isPointInFrame(GameResources.uiRects[7], touchX, touchY)) {
	                		if(battleFlag == 2) {
	                			battleFlag = 0;
	                		} else {
	                			prepSlide = 2;
	                			startTransition(true);
	                		}
	                	}
	                	if(battleFlag == 0) {
	                		// Four lanes sit 210 apart; touching the lane that is already selected
	                		// buys its upgrade.
	                		for(int i=0; i<4; i++) {
	                			if(MMain.isPointInFrame(GameResources.uiRects[5], touchX-i*210, touchY)) {
	                				if(i == selectedLane) {
	                					buyShopItem((byte)i);
	                				}
	                				selectedLane = i;
	                			}
	                		}
	                		if(MMain.isPointInFrame(GameResources.uiRects[6], touchX, touchY)) {
	                			battleFlag = 2;
	                		} else if(MMain.isPointInFrame(GameResources.uiRects[40], touchX, touchY)) {
	                			game.showOffer(1);
	                		}
	                	} else if(battleFlag == 2) {
	                		// In battleFlag 2, a lane touch only moves the option panel cursor.
	                		for(int i=0; i<4; i++) {
	                			if(MMain.isPointInFrame(GameResources.uiRects[5], touchX-i*210, touchY)) {
	                				cursorIndex = i;
	                				game.showOffer(cursorIndex);
	                				break;
	                			}
	                		}
	                	}
	                }
	            } else if(!inDialog) {
	    			if(!panelSelected) {
	    				if(!MMain.isPointInFrame(GameResources.uiRects[45], touchX, touchY)) {
	    					for(int i=0; i<statusPanelCount; i++) {
	    		    			// Icons sit 150 apart, each later one further to the left. Only an idle
	    		    			// unit (state 0) can be selected, and selecting it sets state 1.
	    		    			if(MMain.isPointInFrame(GameResources.uiRects[10], i*150+touchX, touchY)
	    		    					&& statusPanels[i] != null && statusPanels[i].state == 0) {
	    		    				statusPanels[i].state = 1;
	    		    				selectedPanel = i;
	    		    				panelSelected = true;
	    		    				break;
	    		    			}
	    		    		}
	    				} else {
	    					openDialog(0);
	    				}
	    				// Five create buttons sit 130 apart.
	    				for(int i=0; i<5; i++) {
	    					if(MMain.isPointInFrame(GameResources.uiRects[24], touchX-i*130, touchY)) {
	    						useDeckSlot(i);
	    					}
	    				}
	    				// Each touch adds 5 to a running tapEventPower. The effect fires only when the
	    				// value lands exactly on 101, for example from 1 after twenty touches. Any
	    				// touch here also stops a board slide.
	    				if(tapEventPower>0) {
	    					tapEventPower += 5;
	        				if(tapEventPower==101) {
	        					barrageActive = true;
	        					barrageTicks = 0;
	        					shakeX = 0;
	        					shakeY = 0;
	        					barrageX = oldStartX;
	        				}
	    					introStage = -1;
	    				} else if(introStage != -1) {
	    					introStage = -1;
	    				}
	    				// Slot 16 lets rects 29 to 32 fire the skill of allies[heroIndex] while its
	    				// state is 1 and startHeroSkill accepts the index; slot 17 uses rect 2 instead
	    				// and sets highlight.
	    				if(heroType != -1) {
	    					if(heroType == 16) {
	    		    			for(int i=0; i<4; i++) {
	    		    				if(MMain.isPointInFrame(GameResources.uiRects[i+29], touchX, touchY)
	    		    						&& allies[heroIndex].actState == 1 && startHeroSkill(i)) {
	    		    					allies[heroIndex].enterAttack();
	    		    				}
	    		    			}
	    					} else if(heroType == 17 && MMain.isPointInFrame(GameResources.uiRects[2], touchX, touchY)) {
	    		    			if(!highlight) {
	    		    				highlight = true;
		    		    		}
	    		    			allies[heroIndex].enterAttack();
	    					}
	    				} else {
	    			    	for(int i=0; i<4; i++) {
	    		    			// Touching the active slot again clears cursor; a slot is selected
	    		    			// only while its item count is above zero.
	    		    			if(MMain.isPointInFrame(GameResources.uiRects[i+29], touchX, touchY)) {
	    		    				// touching the selected slot again clears the selection
	    		    				if(armedItem == i) {
	    		    					armedItem = -1;
	    		    				} else if(battleItems[i]>0) {
	    		    					armedItem = i;
	    		    				}
	    		    			}
	    			    	}
		    			}
	    			} else if(MMain.isPointInFrame(GameResources.uiRects[39], touchX, touchY)) {
		    		    statusPanels[selectedPanel].state = 2;
		    		    panelSelected = false;
		    		}
		    	}
	        }
	        else if (event.getAction() == MotionEvent.ACTION_UP)
	        {
	        	upX = event.getX();
	        	// a horizontal swipe starts sliding the board
	            if(phase == 2 && Math.abs(downX-upX)>20.0F && MMain.isPointInFrame(GameResources.uiRects[3], touchX, touchY)) {
	        		if (downX<upX) {
	        			introStage = 0;
	        			swipeTicks = 0;
	        		} else if (downX>upX) {
	        			introStage = 1;
	        			swipeTicks = 0;
	            	}
	            }
	        } else if(event.getAction() == MotionEvent.ACTION_MOVE && inDialog && dialogPage == 1
	        		&& MMain.isPointInFrame(GameResources.uiRects[16], touchX, touchY)) {
	        	// Dragging more than 10 pixels up lowers rankIndex while it stays above
	        	// -rankTimer, and dragging down raises it while it is below 0. A 30-pixel upward
	        	// drag with step 0 lowers it by 30.
	        	int step = MMain.displayWidth/MMain.screenWidth*10;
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
     * Walks from the last ally down to index 1 and swaps each alive ally with stats[10] equal to
     * 2 one place earlier. Because the walk descends, such an ally can move several places in a
     * single call. heroIndex follows the entry that gets pushed back one place, and allies[i-1] must
     * be non-null whenever a swap happens.
     */
    public void reorderHeroes() {
    	Unit unit;
        SpriteAnimator spriteRef;
        for(int i=allyCount-1; i>0; i--) {
        	if(allies[i] != null && allies[i].visible) {
        		if(allies[i].stats[10]==2) {
        			unit = allies[i];
        			spriteRef = unit.renderer;
        			allies[i] = allies[i-1];
        			allies[i].renderer = allies[i-1].renderer;
        			allies[i-1] = unit;
        			allies[i-1].renderer = spriteRef;
        			if(i-1==heroIndex)
        				heroIndex = i;
        		}
        	}
        }
    }


    /*
     * Keeps a game screen's state: bitmap sets, three frame caches with id arrays, ally and monster
     * arrays, and a pause-aware seconds timer. A few small methods change that state in place: they
     * reorder or unhide units, count frames, start a shake and store the game mode, game and network values.
     * When the scene is left (onLeave, which MMain.changeScene calls on the outgoing scene), the
     * bitmaps are recycled first, and the finally block then always calls releaseArrays to drop the
     * remaining references.
     */
	Bitmap[] tileBitmaps;
	int startSec;
	int pauseSec;
	int pausedTotal;
	public byte netData;
	Unit enemy;
	Fighter player;

	// Single pass that moves each active unit whose state slot 10 is 2 one place toward the front
	public void sortUnits() {
		// The walk runs from the back. A unit swapped into q-1 is checked again on the next pass,
		// so a flagged unit keeps moving forward until an empty slot before it stops it or it
		// reaches index 0.
		for (int q = monsterCount - 1; q > 0; q--) {
			if (monsters[q] != null)
				if (monsters[q].visible) {
					if (monsters[q].stats[10] == 2 && monsters[q - 1] != null) {
						BossUnit swapped;
						SpriteAnimator swappedRenderer;
						swapped = monsters[q];
						swappedRenderer = monsters[q].renderer;
						monsters[q] = monsters[q - 1];
						monsters[q].renderer = monsters[q - 1].renderer;
						monsters[q - 1] = swapped;
						monsters[q - 1].renderer = swappedRenderer;
					}
				}
		}
	}

	public void stopUnits() {
		for (int b = 0; b < monsterCount; b++) {
			if (monsters[b] != null)
				if (monsters[b].visible) {
					monsters[b].renderer.setHidden(false);
				}
		}
	}

	public void tick() {
		// Only the first call after paused was cleared sets paused and resets deathCount; every
		// call counts a frame.
		if (paused == false) {
			paused = true;
			deathCount = 0;
		}
		frameCount2 += 1;

	}

	public void setGameMode(byte mode) {
		gameMode = mode;
	}

	public void setMain(MMain game) {
		game2 = game;
	}

	public void setNetData(int value) {
		// Stores the value offset by 21 and cut to a byte, so 25 is stored as 4.
		netData = (byte) (value - 21);
	}

	public void setClock(int action) {
		// Whole seconds shared by every case. Example: start at 100, case 2 at 130, case 3 at 140
		// gives pausedTotal 10, so case 1 at 150 gives battleSeconds 40.
		int nowSec = MMain.currentTimeSeconds();
		switch (action) {
		case 0:
			startSec = MMain.currentTimeSeconds();
			battleSeconds = 0;
			pausedTotal = 0;
			pauseSec = 0;
			break;
		case 1:
			battleSeconds = (nowSec - startSec) - pausedTotal;
			break;
		case 2:
			pauseSec = nowSec;
			break;
		case 3:
			// Adds the pause length to the total, so case 2 must come before case 3 or pauseSec is
			// stale.
			pausedTotal = (pausedTotal + nowSec) - pauseSec;
			break;
		}
	}

	public void setVib(byte typeOfShake) {
		// A new shake starts only when none is running (-1); type 3 always replaces the current
		// one and restarts its time.
		if (shakeType == -1 || typeOfShake == 3) {
			shakeType = typeOfShake;
			shakeTicks = 0;
		}
	}

	@Override
	public void onLeave() {
		try {
			if (tileBitmaps != null)
				for (int b = 0; b < tileBitmaps.length; b++) {
					if (tileBitmaps[b] != null) {
						tileBitmaps[b].recycle();
					}
				}
			if (attackBitmaps != null)
				for (int b = 0; b < attackBitmaps.length; b++) {
					if (attackBitmaps[b] != null) {
						attackBitmaps[b].recycle();
					}
				}
			if (debrisFrames != null)
				for (int b = 0; b < debrisFrames.length; b++) {
					if (debrisFrames[b] != null) {
						debrisFrames[b].recycle();
					}
				}
			if (effectImages != null)
				for (int b = 0; b < effectImages.length; b++) {
					if (effectImages[b] != null) {
						effectImages[b].recycle();
					}
				}
			if (bitmapsB2 != null)
				for (int b = 0; b < bitmapsB2.length; b++) {
					if (bitmapsB2[b] != null) {
						bitmapsB2[b].recycle();
					}
				}

			if (faceImages != null)
				for (int b = 0; b < faceImages.length; b++) {
					if (faceImages[b] != null) {
						faceImages[b].recycle();
					}
				}
			if (uiImages != null)
				for (int b = 0; b < uiImages.length; b++) {
					if (uiImages[b] != null) {
						uiImages[b].recycle();
					}
				}

			if (frameBitmap2 != null)
				frameBitmap2.recycle();

			// Recycling stops at the first exception, but the finally block still runs
			// releaseArrays.
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
			releaseArrays();
		}

	}

	public void releaseArrays() {
		curDialog = null;
		try {

			if (rewardImages != null)
				for (int q = 0; q < rewardImages.length; q++) {
					if (rewardImages[q] != null) {
						rewardImages[q] = null;
					}
				}
			if (hudBitmaps != null) {
				for (int q = 0; q < hudBitmaps.length; q++) {
					if (hudBitmaps[q] != null) {
						hudBitmaps[q] = null;
					}
				}
			}

			if (barrageMissiles != null) {
				// Assumes barrageMissiles holds at least three entries.
				for (int q = 0; q < 3; q++) {
					barrageMissiles[q] = null;
				}
				barrageMissiles = null;
			}

			// These loops are bounded by the counters animatorCapacity, allyCount, monsterCount and
			// buildingCount, not by the array lengths. Allies and monsters are destroyed, and
			// buildings released, before their references are dropped.
			for (int q = 0; q < animatorCapacity; q++) {

				animations[q] = null;
			}
			for (int q = 0; q < allyCount; q++) {
				if (allies[q] != null) {
					allies[q].release();
				}
				allies[q] = null;

			}
			for (int q = 0; q < monsterCount; q++) {
				if (monsters[q] != null) {
					monsters[q].release();
				}
				monsters[q] = null;

			}
			for (int q = 0; q < buildingCount; q++) {
				if (buildings[q] != null) {
					buildings[q].release();
				}
				buildings[q] = null;

			}
			missileFrameCache = null;
			missileFrameIds = null;

			allyFrameCache = null;
			allyFrameIds = null;

			monsterFrameCache = null;
			monsterFrameIds = null;

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			System.gc();

		}

	}

    // ---- members the battle entities use ----
    /**
     * Heavy blasts (mines and bombs) so far; Actor counts them.
     */
    int impactCount;
    /**
     * World x up to which a monster may still dodge back to the right (Fighter.tryDodge); the
     * enemy castle's x, set by initLevel.
     */
    int rightLimit;
    /**
     * Set when a miner has delivered budget (Unit), for the budget display.
     */
    boolean flashPending;
    /**
     * Set when the enemy castle takes damage (Building).
     */
    boolean kingAttacked;

    /**
     * The effect image ef<index> for an Actor's trail (missileData byte 4) and impact (byte
     * 9) effects. Each call loads its own copy, because SpriteEffect2.release recycles the image.
     */
    public Bitmap getFrame(int index) {
        return MMain.loadBitmap("ef" + index);
    }

    /**
     * The rest of the battle tick, run by update() after every entity has moved: the animators
     * are put back in draw order.
     */
    void updateWorld() {
        sortSpritesByDepth();
    }

    /**
     * Counts the ticks of the phase (blinkTimer, reset by setPhase and startRound) and of the
     * king's help text (kingHelpCount), which closes KING_HELP_TICKS after its last character, so
     * that canSummon can show the next.
     */
    void updateUi() {
        blinkTimer++;
        if (kingHelpActive && (kingHelpChars == null || ++kingHelpCount >= kingHelpChars.length + KING_HELP_TICKS)) {
            kingHelpActive = false;
        }
    }

    static final int KING_HELP_TICKS = 60;

    /**
     * Keeps waveTimer on the clock, in seconds, for the hourly free gold (updateDialogState), and
     * speeds up the enemy spawns as the front line nears their castle (updateEnemySpawnHaste).
     */
    void updateCounters() {
        waveTimer = MMain.currentTimeSeconds();
        updateEnemySpawnHaste();
    }

    /**
     * Ends the intro pan back at the left end: the preparation screen slides in (prepSlide 3), and
     * the finishing flag of the last round is cleared so that it waits for the start button.
     */
    void keyProc() {
        setPhase((byte) 1);
        finishing = false;
        prepSlide = 3;
        scrollY = -playHeight;
    }

    /**
     * Starts the preparation screen's slide (prepSlide 2 in update) from its rest position.
     */
    void startTransition(boolean fromRest) {
        if (fromRest) {
            scrollY = 0;
        }
    }

    /**
     * Draws the scene: the stage of the theme and what stands on it, then the page of the current
     * phase, the dialog and the popups. Buttons are drawn in the GameResources.uiRects boxes
     * that onTouchEvent hit-tests, with the same offsets, so what is seen is what can be tapped.
     */
    @Override
    protected void drawBackground(Canvas canvas) {
        // Before the first initLevel, or while a level is being rebuilt, there is nothing to draw.
        // The update thread may release a level's arrays meanwhile, so they are read once.
        SpriteAnimator[] sprites = animations;
        Building[] cells = buildings;
        Actor[] traps = barrageMissiles;
        if (bgImages == null || sprites == null || cells == null)
            return;
        canvas.save();
        // Screen shake: the 20-tap event (shakeX/shakeY) and setVib's motion vector row.
        int sx = shakeX, sy = shakeY;
        if (shakeType > -1 && shakeTicks * 2 + 1 < GameDataTables.shakeOffsets[shakeType].length) {
            sx += GameDataTables.shakeOffsets[shakeType][shakeTicks * 2];
            sy += GameDataTables.shakeOffsets[shakeType][shakeTicks * 2 + 1];
        }
        canvas.translate(sx, sy);
        Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop, bgImages[0], 2.0f, 0, 1);
        Painter.drawAlignedScaledBitmap(canvas, unitBaseX, playTop + playHeight, bgImages[1], 2.0f, 0, 2);
        for (int i = 0; i < cells.length; i++) {
            Building cell = cells[i];
            if (cell == null)
                continue;
            if (cell.alive)
                cell.draw(canvas);
            for (int j = 0; cell.debris != null && j < cell.debris.length; j++)
                drawEffect(canvas, cell.debris[j]);
            if (cell.tower != null)
                drawParticles(canvas, cell.tower);
        }
        // Units, monsters, traps and their parts are animators, drawn in the order that
        // sortSpritesByDepth keeps (ascending y, so the nearer ones cover the farther).
        int count = Math.min(animatorCount, sprites.length);
        for (int i = 0; i < count; i++) {
            if (sprites[i] != null && sprites[i].cells != null)
                sprites[i].draw(canvas);
        }
        drawFighters(canvas, allies, allyCount);
        drawFighters(canvas, monsters, monsterCount);
        for (int i = 0; traps != null && i < traps.length; i++)
            drawParticles(canvas, traps[i]);
        for (int i = 0; i < 10 && waves != null; i++) {
            if (waves[i].alive)
                waves[i].draw(canvas);
            if (spins[i].alive)
                spins[i].draw(canvas);
            if (effects[i].alive)
                effects[i].draw(canvas);
            if (altEffects[i].alive)
                altEffects[i].draw(canvas);
        }
        if (activeEffect != null && activeEffect.alive)
            activeEffect.draw(canvas);
        for (int i = 0; itemDrops != null && i < itemDrops.length; i++) {
            if (itemDrops[i] != null && itemDrops[i].visible)
                itemDrops[i].draw(canvas);
        }
        for (int i = 0; i < 20; i++) {
            if (snowSprites[i].alive)
                snowSprites[i].draw(canvas);
            if (twinkleSprites[i].alive)
                twinkleSprites[i].draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Draws the page of the phase over the stage: the preparation screen (1), the battle HUD (2),
     * the results (4), the bonus-mission intro (11), then the pause dialog, the king's help, the
     * popup and the falling coins, in the order that they cover each other.
     */
    @Override
    protected void drawOverlay(Canvas canvas) {
        if (bgImages == null || animations == null || buildings == null)
            return;
        if (phase == 1) {
            drawPreparation(canvas);
        } else if (phase == 2) {
            drawBattleHud(canvas);
        } else if (phase == 4) {
            drawResult(canvas);
        } else if (phase == 6 && guardFrames != null) {
            for (int i = 0; i < guardFrames.length; i++)
                Painter.drawBitmapAligned(canvas, unitBaseX - 200 + i * 100, unitBaseY - 100, guardFrames[i], 0, 0);
        } else if (phase == 11) {
            Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, numberImages[43], 1.5f, 0, 0);
            Painter.setTextSize(30);
            if (caption != null)
                Painter.drawTextAligned(canvas, unitBaseX, unitBaseY - 60, caption, -11337214, 2);
            Painter.setTextSize(22);
            if (footer != null)
                Painter.drawTextAligned(canvas, unitBaseX, unitBaseY + 60, footer, -9883646, 2);
        } else if (phase == 0 && stageRecord != null) {
            // The stage's name over the opening pan: world and stage number as the map shows them.
            Painter.setTextSize(30);
            Painter.drawTextAligned(canvas, unitBaseX, unitBaseY - 250, strStageName[worldIndex % strStageName.length] + "  " + (stageId + 1), -1, 2);
        }
        if (inDialog)
            drawDialog(canvas);
        if (kingHelpActive && kingHelpChars != null) {
            Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 420, unitBaseY - 180, m61Image, 0.5f, 0, 0);
            Painter.drawKingHelp(canvas, unitBaseX, unitBaseY - 300);
        }
        // showNotice's short notice (codes 0, 3, 8, 9, 11) rises and fades like MenuView's.
        if (noticePending > 0) {
            if (++noticePending > 40) {
                noticePending = 0;
            } else {
                Painter.drawCenteredText(canvas, unitBaseX, unitBaseY - noticePending, strGlobal[noticeCode], -1, 28, noticePending < 20 ? 250 : 250 - (noticePending - 20) * 12);
            }
        }
        if (popupOpen)
            Painter.drawPopup(canvas);
        for (int i = 0; i < 20; i++) {
            if (GameView.coinEffects[i].visible)
                GameView.coinEffects[i].draw(canvas);
        }
    }

    /** A fighter's debris and the particles of its missiles; the missiles are animators. */
    private void drawFighters(Canvas canvas, Fighter[] side, int count) {
        for (int i = 0; side != null && i < count && i < side.length; i++) {
            Fighter fighter = side[i];
            if (fighter == null)
                continue;
            for (int j = 0; fighter.debris != null && j < fighter.debris.length; j++)
                drawEffect(canvas, fighter.debris[j]);
            for (int j = 0; fighter.missiles != null && j < fighter.missiles.length; j++)
                drawParticles(canvas, fighter.missiles[j]);
            if (fighter instanceof BossUnit && fighter.visible && fighter.renderer != null)
                ((BossUnit) fighter).drawHpBar(canvas);
        }
    }

    private void drawParticles(Canvas canvas, Actor actor) {
        for (int j = 0; actor != null && actor.particles != null && j < actor.particles.length; j++)
            drawEffect(canvas, actor.particles[j]);
    }

    private void drawEffect(Canvas canvas, SpriteEffect effect) {
        if (effect != null && effect.active && effect.frames != null)
            effect.draw(canvas);
    }

    /** Draws bitmap centred in touch rect uiRects[rect], moved by dx, dy as onTouchEvent moves the touch. */
    private void drawInRect(Canvas canvas, Bitmap bitmap, int rect, int dx, int dy) {
        int[] r = GameResources.uiRects[rect];
        Painter.drawBitmapAligned(canvas, unitBaseX + r[0] + r[2] / 2 + dx, unitBaseY + r[1] + r[3] / 2 + dy, bitmap, 0, 0);
    }

    private void drawNumberInRect(Canvas canvas, int value, int rect, int dx, int dy) {
        int[] r = GameResources.uiRects[rect];
        Painter.drawNumberDefault(canvas, unitBaseX + r[0] + r[2] / 2 + dx, unitBaseY + r[1] + r[3] - 20 + dy, value, 0, 0.5f, (byte) 2);
    }

    private Bitmap unitIcon(int id) {
        return id >= 0 && id < nmgFrames.length ? nmgFrames[id] : null;
    }

    /**
     * The preparation screen, slid by scrollY: prepPage 0 is the bench (3x3, rect 8), the queue
     * (rect 19), the preview of the picked unit and its promotion (rect 23); prepPage 2 is the
     * item shop (four lanes, rect 5) or, with battleFlag 2, the coin packs.
     */
    private void drawPreparation(Canvas canvas) {
        canvas.save();
        canvas.translate(0, -scrollY);
        Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, 120);
        Painter.drawBitmapAligned(canvas, unitBaseX - 630, unitBaseY - 350, numberImages[53], 1, 1);
        Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 100, unitBaseY - 330, numberImages[40], 0.6f, 0, 0);
        Painter.drawNumberDefault(canvas, unitBaseX - 60, unitBaseY - 330, battleItems[4], 0, 0.6f, (byte) 1);
        drawInRect(canvas, panelFrames[3], 17, 0, 0);
        if (prepPage == 0) {
            drawInRect(canvas, panelFrames[4], 18, 0, 0);
            for (int i = 0; i < 9; i++) {
                if (pickedFlags[i])
                    drawInRect(canvas, uiImages[4], 8, i % 3 * 130, i / 3 * 160);
                drawInRect(canvas, uiImages[3], 8, i % 3 * 130, i / 3 * 160);
                drawInRect(canvas, unitIcon(benchSlots[i]), 8, i % 3 * 130, i / 3 * 160);
                if (benchSlots[i] > 0)
                    drawNumberInRect(canvas, GameDataTables.unitKindLevels[benchSlots[i]] + 1, 8, i % 3 * 130, i / 3 * 160);
            }
            for (int i = 0; i < 4; i++) {
                drawInRect(canvas, uiImages[3], 19, i * 130, 0);
                drawInRect(canvas, unitIcon(deck[i + 1]), 19, i * 130, 0);
            }
            if (previewAnimator != null && previewAnimator.cells != null)
                previewAnimator.draw(canvas);
            if (previewLabel != null)
                Painter.drawRichText(canvas, previewLabel, previewLabel.length, unitBaseX - 600, unitBaseY - 200, 500, 30, -1);
            if (benchUnitType > 0) {
                Painter.setTextSize(24);
                Painter.drawTextAligned(canvas, unitBaseX - 600, unitBaseY - 240, strUnitName[benchUnitType] + " Lv." + (GameDataTables.unitKindLevels[benchUnitType] + 1), -1, 0);
                Painter.drawTextAligned(canvas, unitBaseX - 600, unitBaseY - 60, "HP " + previewHealth + "  ATK " + previewAttack, -1, 0);
            }
            if (promotedUnitType != -1) {
                drawInRect(canvas, promotionActive ? suFrames[1] : suFrames[0], 23, 0, 0);
                drawNumberInRect(canvas, GameDataTables.promotions[(benchUnitType - 1) * 2 + 1] + 1, 23, 0, 0);
            }
        } else if (prepPage == 2) {
            drawInRect(canvas, panelFrames[4], 7, 0, 0);
            Painter.setTextSize(22);
            for (int i = 0; i < 4; i++) {
                int[] r = GameResources.uiRects[5];
                int x = unitBaseX + r[0] + r[2] / 2 + i * 210;
                drawInRect(canvas, uiImages[battleFlag == 0 && i == selectedLane || battleFlag == 2 && i == cursorIndex ? 4 : 3], 5, i * 210, 0);
                if (battleFlag == 0) {
                    drawInRect(canvas, itemDrops[i].frames[0], 5, i * 210, -60);
                    Painter.drawTextAligned(canvas, x, unitBaseY + r[1] + 30, strItemHelp[i], -1, 2);
                    Painter.drawNumberDefault(canvas, x, unitBaseY + r[1] + 180, GameDataTables.itemShopTable[i * 3 + 1], 0, 0.5f, (byte) 2);
                    Painter.drawNumberDefault(canvas, x, unitBaseY + r[1] + 230, battleItems[i], 0, 0.5f, (byte) 2);
                } else {
                    drawInRect(canvas, numberImages[40], 5, i * 210, -60);
                    Painter.drawNumberDefault(canvas, x, unitBaseY + r[1] + 180, GameDataTables.packGold[i], 0, 0.5f, (byte) 2);
                    Painter.drawTextAligned(canvas, x, unitBaseY + r[1] + 250, GameDataTables.priceLabels[i], -1, 2);
                }
            }
            if (battleFlag == 0) {
                drawInRect(canvas, numberImages[49], 6, 0, 0);
                drawInRect(canvas, numberImages[40], 6, 0, 0);
                drawInRect(canvas, numberImages[50], 40, 0, 0);
            }
        }
        canvas.restore();
    }

    /**
     * The battle HUD: budget and unit count, the clock, the pause button (rect 45), the five
     * create buttons (rect 24) with their cost and production, the item lines or the hero's skills
     * (rects 29-32, rect 2 for hero 17) and the status panels of the stage (rect 10).
     */
    private void drawBattleHud(Canvas canvas) {
        Painter.drawBitmapAligned(canvas, unitBaseX - 630, unitBaseY - 350, panelFrames[0], 1, 1);
        Painter.drawNumberDefault(canvas, unitBaseX - 480, unitBaseY - 335, playerBudget, 0, 0.6f, (byte) 2);
        Painter.drawStatBarSafe(canvas, unitBaseX - 630, unitBaseY - 285, panelFrames[1], panelFrames[2], MMain.scaleValue(292, unitsOnField, unitCap > 0 ? unitCap : 1));
        Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - 350, panelFrames[5], 0, 1);
        Painter.drawTimeDigits(canvas, unitBaseX - 40, unitBaseY - 335, battleSeconds, 0.6f, 0);
        drawInRect(canvas, uiImages[2], 45, 0, 0);
        if (rewardImages != null && rewardImages[0] != null)
            Painter.drawAlignedScaledBitmap(canvas, unitBaseX + 250, unitBaseY - 310, rewardImages[0], 0.6f, 0, 0);
        for (int i = 0; i < 5; i++) {
            byte id = deck[i];
            if (id < 0)
                continue;
            drawInRect(canvas, uiImages[i == selectedDeckSlot ? 4 : 3], 24, i * 130, 0);
            drawInRect(canvas, unitIcon(id), 24, i * 130, -30);
            drawNumberInRect(canvas, 75 + GameDataTables.characterStats[id][8] * 25, 24, i * 130, 0);
            if (spawnTimers[i] > 0) {
                int[] r = GameResources.uiRects[24];
                int done = MMain.scaleValue(r[2], spawnTimers[i], GameDataTables.characterStats[id][9] * 6);
                Painter.fillRectAlpha(canvas, unitBaseX + r[0] + i * 130, unitBaseY + r[1], done, r[3], -16777216, 120);
            }
        }
        for (int i = 0; i < 4; i++) {
            if (heroType == 16) {
                if (iconSprites == null)
                    break;
                if (heroSkillUnlocked[i] == 1 && heroSkillCooldowns[i] == 0)
                    drawInRect(canvas, iconSprites[i], i + 29, 0, 0);
                else {
                    int[] r = GameResources.uiRects[i + 29];
                    Painter.drawGrayBitmap(canvas, unitBaseX + r[0] + r[2] / 2, unitBaseY + r[1] + r[3] / 2, iconSprites[i], 1.0f, 0, 0);
                }
            } else if (heroType != 17) {
                if (armedItem == i)
                    drawInRect(canvas, uiImages[4], i + 29, 0, 0);
                drawInRect(canvas, bufFrames[i], i + 29, 0, 0);
                drawNumberInRect(canvas, battleItems[i], i + 29, 0, 10);
            }
        }
        if (heroType == 17)
            drawInRect(canvas, unitIcon(17), 2, 0, 0);
        // An opened panel draws its details over the whole screen, so the others go first.
        StatusPanel[] panels = statusPanels;
        int[] r = GameResources.uiRects[10];
        for (int i = 0; panels != null && i < statusPanelCount && i < panels.length; i++) {
            if (panels[i] != null && panels[i].state != StatusPanel.STATE_ACTIVE)
                panels[i].draw(canvas, unitBaseX + r[0] + r[2] / 2 - i * 150, unitBaseY + r[1] + r[3] / 2);
        }
        if (panelSelected && panels != null && panels[selectedPanel] != null)
            panels[selectedPanel].draw(canvas, unitBaseX + r[0] + r[2] / 2 - selectedPanel * 150, unitBaseY + r[1] + r[3] / 2);
    }

    /**
     * The result pages of phase 4 by resultPage: 0 the stage's reward, 1 points, gold, stars and
     * time, 2 the queued units' experience, 3 the bonus count, 4 the choice between units 16 and 17
     * (rects 25 and 26, then yes/no at 52 and 53); a tap goes on to the next page.
     */
    private void drawResult(Canvas canvas) {
        Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, 150);
        Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, numberImages[43], 1.5f, 0, 0);
        Painter.setTextSize(26);
        if (resultPage == 0) {
            if (rewardImages != null)
                for (int i = 0; i < rewardImages.length; i++)
                    Painter.drawBitmapAligned(canvas, unitBaseX - (rewardImages.length - 1) * 70 + i * 140, unitBaseY - 120, rewardImages[i], 0, 0);
            if (rewardThanksText != null)
                Painter.drawRichText(canvas, rewardThanksText, rewardThanksText.length, unitBaseX - 300, unitBaseY + 20, 600, 30, -11331324);
        } else if (resultPage == 1) {
            for (int i = 0; i < stars; i++)
                Painter.drawAlignedScaledBitmap(canvas, unitBaseX - (stars - 1) * 50 + i * 100, unitBaseY - 170, numberImages[30], 0.8f, 0, 0);
            Painter.drawNumberDefault(canvas, unitBaseX, unitBaseY - 90, earnedPoints, 0, 0.8f, (byte) 2);
            Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 60, unitBaseY - 10, numberImages[40], 0.6f, 0, 0);
            Painter.drawNumberDefault(canvas, unitBaseX + 20, unitBaseY - 10, rewardCoins, 0, 0.6f, (byte) 2);
            Painter.drawTimeDigits(canvas, unitBaseX - 40, unitBaseY + 60, battleSeconds, 0.6f, 0);
            if (missionActive && missionResult > 1)
                Painter.drawTextAligned(canvas, unitBaseX, unitBaseY + 150, strMission[missionType] + (missionResult == 2 ? " +" + missionReward : ""), missionResult == 2 ? -11337214 : -9883646, 2);
        } else if (resultPage == 2) {
            for (int i = 0; i < 4; i++) {
                byte id = deck[i + 1];
                if (id < 0)
                    continue;
                int y = unitBaseY - 180 + i * 100;
                Painter.drawBitmapAligned(canvas, unitBaseX - 250, y, unitIcon(id), 0, 0);
                Painter.drawTextAligned(canvas, unitBaseX - 180, y, strUnitName[id] + " Lv." + (slotLevelUps[i] + 1), -11331324, 0);
                Painter.drawStatBarSafe(canvas, unitBaseX - 180, y + 10, panelFrames[1], panelFrames[2], MMain.scaleValue(292, slotExp[i], GameDataTables.unitKindLevels[id] * 10 + 50));
                Painter.drawNumberDefault(canvas, unitBaseX + 200, y, slotExpPool[i], 0, 0.5f, (byte) 2);
            }
        } else if (resultPage == 3) {
            Painter.drawNumberDefault(canvas, unitBaseX, unitBaseY, bonusCount, 0, 0.8f, (byte) 2);
        } else if (resultPage == 4) {
            if (rewardImages != null && rewardImages.length > 1) {
                drawInRect(canvas, rewardImages[0], 25, 0, 0);
                drawInRect(canvas, rewardImages[1], 26, 0, 0);
            }
            if (rewardPending) {
                if (rewardTipText != null)
                    Painter.drawRichText(canvas, rewardTipText, rewardTipText.length, unitBaseX - 300, unitBaseY + 70, 600, 28, -11331324);
                drawInRect(canvas, numberImages[47], 52, 0, 0);
                drawInRect(canvas, numberImages[48], 53, 0, 0);
            }
        }
    }

    /**
     * The pause dialog: a panel that slides open to panelRise (MenuView's panel images) with
     * the sound and music toggles (rects 21, 22), the close and leave buttons (rects 44, 43) and
     * the page of dialogPage: 0 the list (rect 41, 115 apart), 1 the ranking, 2 the stage select,
     * 5 the castle upgrade. A spinner turns while a server request is outstanding.
     */
    private void drawDialog(Canvas canvas) {
        Painter.fillRectAlpha(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, -16777216, 150);
        canvas.save();
        Painter.clipRect(canvas, unitBaseX - 300, unitBaseY - panelRise / 2, 600, Math.max(panelRise, 0));
        Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, uiIcons[8], 1.2f, 0, 0);
        if (dialogPage == 0) {
            for (int i = 0; i < 4; i++)
                drawInRect(canvas, uiIcons[i * 2 + (dialogAction == i ? 1 : 0)], 41, 0, i * 115);
        } else if (dialogPage == 1) {
            Painter.setTextSize(24);
            for (int i = 0; lines != null && i < lineCount; i++) {
                int y = unitBaseY - 180 + rankIndex + i * 60;
                Painter.drawBitmapAligned(canvas, unitBaseX, y, i % 2 == 0 ? ruiImage0 : ruiImage1, 0, 0);
                Painter.drawTextAligned(canvas, unitBaseX - 130, y + 8, lines.get(i * 3), -11331324, 0);
                Painter.drawTextAligned(canvas, unitBaseX - 70, y + 8, lines.get(i * 3 + 1), -11331324, 0);
                Painter.drawTextAligned(canvas, unitBaseX + 130, y + 8, lines.get(i * 3 + 2), -11331324, 1);
            }
        } else if (dialogPage == 2) {
            drawStageSelect(canvas);
        } else if (dialogPage == 5) {
            drawUpgrade(canvas);
        }
        canvas.restore();
        Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY - panelRise / 2, uiIcons[9], 0, 2);
        Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY + panelRise / 2, uiIcons[10], 0, 1);
        drawInRect(canvas, uiOpImages[0], 21, 0, 0);
        if (!MMain.soundOn)
            drawInRect(canvas, uiOpImages[2], 21, 0, 0);
        drawInRect(canvas, uiOpImages[1], 22, 0, 0);
        if (!MMain.musicOn)
            drawInRect(canvas, uiOpImages[2], 22, 0, 0);
        drawInRect(canvas, suFrames[2], 44, 0, 0);
        drawInRect(canvas, suFrames[3], 43, 0, 0);
        if (requestPending)
            drawSpinner(canvas, unitBaseX, unitBaseY);
    }

    /**
     * Stage select (page 2): the chapters at mapNodeOffsets[0] with the box above the selected one
     * that opens its stages (rect 35, five a row, 170 by 120 apart, with their stars), or, after
     * rect 34, the six bosses at mapNodeOffsets[1] with their start box; rect 33 goes back.
     */
    private void drawStageSelect(Canvas canvas) {
        Painter.setTextSize(20);
        if (bossListShown == 1) {
            drawInRect(canvas, suFrames[4], 33, 0, 0);
            for (int i = 0; i < 6; i++) {
                int px = unitBaseX + GameDataTables.mapNodeOffsets[1][i * 2];
                int py = unitBaseY + GameDataTables.mapNodeOffsets[1][i * 2 + 1];
                Painter.drawAlignedScaledBitmap(canvas, px, py, unitIcon(20 - i), selectedIdx == i ? 1.0f : 0.8f, 0, 0);
                if (selectedIdx == i && selectedIdx <= MMain.unlockedBosses - 1)
                    Painter.drawBitmapAligned(canvas, px, py - 80, suFrames[6], 0, 0);
                Painter.drawTextAligned(canvas, px, py + 50, strBossName[i], -1, 2);
            }
        } else if (unpacked) {
            int count = selectedIdx == 0 ? 10 : 15;
            int[] r = GameResources.uiRects[35];
            for (int i = 0; i < count; i++) {
                int x = unitBaseX + r[0] + r[2] / 2 + i % 5 * 170;
                int y = unitBaseY + r[1] + r[3] / 2 + i / 5 * 120;
                drawInRect(canvas, suFrames[5], 35, i % 5 * 170, i / 5 * 120);
                Painter.drawNumberDefault(canvas, x, y, i + 1, 0, 0.5f, (byte) 2);
                int starsEarned = selectedIdx == 0 ? GameDataTables.stageStars[i] : GameDataTables.stageStars[(selectedIdx - 1) * 15 + 10 + i];
                for (int k = 0; k < starsEarned; k++)
                    Painter.drawAlignedScaledBitmap(canvas, x - (starsEarned - 1) * 25 + k * 50, y - 40, numberImages[30], 0.3f, 0, 0);
            }
        } else {
            drawInRect(canvas, suFrames[4], 34, 0, 0);
            for (int i = 0; i < openChapterCount && i < 7; i++) {
                int px = unitBaseX + GameDataTables.mapNodeOffsets[0][i * 2];
                int py = unitBaseY + GameDataTables.mapNodeOffsets[0][i * 2 + 1];
                Painter.drawAlignedScaledBitmap(canvas, px, py + 35, suFrames[7], selectedIdx == i ? 0.8f : 0.6f, 0, 0);
                Painter.drawTextAligned(canvas, px, py + 45, (i + 1) + "." + strStageName[i], -1, 2);
                if (selectedIdx == i && GameDataTables.chapterOpen[i] > 0)
                    Painter.drawBitmapAligned(canvas, px - 15, py - 100, suFrames[6], 0, 0);
            }
        }
    }

    /**
     * Castle upgrade (page 5), laid out as the menu's castle page: the level now and the next,
     * their health, the price in upgrade points (castleLevel*50+150) and gold (castleLevel*300+400), the buy
     * button (rect 46) and, while castleBuilding is 1, the 100-tick build bar.
     */
    private void drawUpgrade(Canvas canvas) {
        int top = unitBaseY - 200;
        for (int i = 0; i < 2 && castleLevel + i <= 4; i++) {
            int x = unitBaseX - 100 + i * 200;
            Painter.drawAlignedScaledBitmap(canvas, x, top, bldFrames[0], 1.0f, 0, 1);
            Painter.drawAlignedScaledBitmap(canvas, x, top + 110, bldFrames[1 + castleLevel + i], 1.0f, 0, 2);
            Painter.drawNumberDefault(canvas, x - 20, top + 170, (castleLevel + i) * 500 + 4000, 0, 0.5f, (byte) 1);
        }
        if (castleLevel < 4) {
            Painter.drawBitmapAligned(canvas, unitBaseX, top + 230, bldFrames[12], 0, 1);
            int width = castleBuilding == 1 ? MMain.scaleValue(200, castleBuildTicks, 100) : MMain.scaleValue(200, buildPoints, castleLevel * 50 + 150);
            if (width > 0) {
                canvas.save();
                Painter.clipRect(canvas, unitBaseX - 100, top + 234, Math.min(width, 200), 12);
                Painter.drawBitmapAligned(canvas, unitBaseX, top + 234, bldFrames[14], 0, 1);
                canvas.restore();
            }
            Painter.drawNumberDefault(canvas, unitBaseX - 20, top + 275, buildPoints, 0, 0.5f, (byte) 1);
            Painter.drawNumberDefault(canvas, unitBaseX + 20, top + 275, castleLevel * 50 + 150, 0, 0.5f, (byte) 1);
            Painter.drawAlignedScaledBitmap(canvas, unitBaseX - 60, top + 310, numberImages[40], 0.4f, 0, 0);
            Painter.drawNumberDefault(canvas, unitBaseX, top + 310, castleLevel * 300 + 400, 0, 0.5f, (byte) 1);
            drawInRect(canvas, bldFrames[13], 46, 0, 0);
        }
    }
}
