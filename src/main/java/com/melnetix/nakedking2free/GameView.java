/*
 * Serves as the base View for game scenes and keeps static state that all scenes share: bitmaps,
 * string arrays, sound settings, overlay flags and save data. Options, game progress and items
 * live in byte records 1, 0 and 2 through MyGame, with ints packed big-endian and each loader
 * reading fields in the order its writer wrote them. startTimer schedules a task that calls update
 * and then gameLoop. gameLoop waits until onDraw clears redrawNeeded, drains the key ring buffer
 * that onKeyDown and onKeyUp fill, flushes the dirty box, and sleeps out the rest of frameDelayMs.
 * Subclasses fill in the empty hooks.
 */
package com.melnetix.nakedking2free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class GameView extends View
{
    private static final boolean DEBUG_MODE = true;

    /**
     * gameState starts as STATE_MENU, and setState replaces it and restarts stateTicks.
     */
    private static final int STATE_MENU = 0;
    private static final int STATE_GAME = 1;

    /**
     * Ring buffer of pending key codes shared by every scene. onKeyDown and onKeyUp write at
     * keyTail, processKeyQueue reads at keyHead, and head equal to tail means empty. Four writes
     * with no read in between bring keyTail back to keyHead, so the queue then reads as empty.
     */
    private static final int KEY_BUFFER_SIZE = 4;
    protected static int[] keyQueue = new int[KEY_BUFFER_SIZE];
    protected static int keyHead = 0;
    protected static int keyTail = 0;

    public static int unitBaseY, unitBaseX;

    /**
     * coinEffectsX together with unitBaseY gives the top-left origin of the coin grid in
     * launchCoinEffects.
     */
    public static int coinEffectsX, coinEffectsY, cursorX, playLeft;

    public static int selectedIndex;
    public static int soundVolume;
    /**
     * volumeCache holds the volume that setSoundVolume read back from the player, and playMusic
     * starts music only while it is nonzero.
     */
    public static int playHeight, volumeCache;
    public static int soundFlag;
    public static boolean kingHelpShown, kingHelpActive;
    /**
     * kingHelpOffset is the strKingHelp index that setKingHelp copied into kingHelpChars, and
     * kingHelpCount is reset to 0 there.
     */
    public static int kingHelpCount, kingHelpOffset;

    public static int tickCount;

    /**
     * onDraw applies these factors to the canvas before any scene drawing runs.
     */
    public static float scaleX, scaleY;

    public static boolean popupOpen;
    public static boolean musicLoop = false;
    public static int popupId;
    public static byte popupButtons;
    public static MyGame game;

    /**
     * Start time of the current frame for gameLoop's sleep calculation, taken right after onFrame
     * returns.
     */
    static long lastFrameTime;
    /**
     * Target frame length in ms that gameLoop sleeps toward, changed by setTimer. Because it is
     * static, every scene shares one value.
     */
    public static int frameDelayMs = 50;
    public static int playTop;

    /**
     * Filled by loadResources and shared by all scenes because they are static. They stay null
     * until it runs.
     */
    public static Bitmap[] numberImages;
    public static Bitmap[] uiOpImages;
    public static Bitmap[] uiExtraImages;
    public static Bitmap[] uiMapImages;
    public static Bitmap portraitSheet;

    public static char[] kingHelpChars;
    public static char[] helpChars;

    // current game state - used only by the logic thread
    protected static int gameState = STATE_MENU;
    /**
     * Counts gameLoop frames since the last setState or startTimer.
     */
    public static int stateTicks = 0;
    public static int frameCount = 0;
    /**
     * Holds the first thread that ran gameLoop. Later runs leave it unchanged, even on a new
     * Timer's thread.
     */
    public static Thread gameThread = null;

    public static int playWidth;

    public static String[] shotMessages;
    /**
     * showFloatingText sets msgTicks to 1 to start a message, and clearOverlays sets it to 0 to
     * drop it.
     */
    static int msgTicks, msgX, msgY;
    static String msgText;

    public static String lastMusicName;

    public static String serverReply;

    public static String[] strPopup, strKingHelp;
    public static String[] strThanks, strReview;

    public static String[] strUnitDlg;
    public static String[] strUnitName, strBossName;
    public static String[] strUnitTip, strUnitStat;
    public static String[] strMission;

    public static String[] strInfo, strGameHelp,
            strLoadHelp, strItemHelp, strDungeonHelp;
    public static String[] strKingsItem, strDungeonItem;
    public static String[] strStageName, strTip, strBossDlg;
    public static String[] strDialog0, strDialog1, strDialog2;
    public static String[] strGlobal, strOption, strEvent, strPost, strMenu, strMonName, strMonHelp;

    public static int versionCode;
    public static String versionName;

    /**
     * Twenty pooled coin sprites built by loadResources. launchCoinEffects reuses only those that
     * are not visible.
     */
    public static BallSprite[] coinEffects;

    public static SoundManager soundPlayer;
    /**
     * Twenty sprites each, built by loadResources. Every sprite in a group shares one loaded frame
     * array.
     */
    public static SpriteEffect2[] twinkleSprites;
    public static SpriteEffect2[] snowSprites;

    public static boolean soundOn;
    public static byte requestType;
    // A server request is in flight (set by MyGame.request); replyWaitTicks counts the ticks waited for its reply.
    public static boolean requestPending;
    public static int replyWaitTicks;

    /**
     * soundPlayer is static, so only the first GameView creates it and every later scene shares
     * that player. The version name and code are read again through MyGame for each new view.
     */
    public GameView(Context context) {
        super(context);

        if (soundPlayer == null)
            soundPlayer = new SoundManager(context);
        // A scene only receives onKeyDown/onKeyUp while it holds the focus, touch mode included.
        setFocusableInTouchMode(true);

        versionName = MyGame.getVersionName(context);
        versionCode = MyGame.getVersionCode(context);
    }

    //////////////////
    // SOUND METHODS
    //////////////////
    public static void playMusic(String musicName, boolean loop) {

        // The name and loop flag are recorded even when nothing plays, so the last request is kept
        // while sound is off or the volume is zero.
        lastMusicName = musicName;
        musicLoop = loop;

        // Music starts only when the cached volume is nonzero and MMain.soundOn is set, and any
        // current track is stopped first.
        if (volumeCache != 0 && MMain.soundOn) {
            if (soundPlayer != null)
                soundPlayer.stopMusic();
            try {
                // Any exception from playback is swallowed, including the one raised when
                // soundPlayer is null, so the caller carries on.
                soundPlayer.playBytes(null, loop);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Calls pause, and resumeMusic later calls replayLast. Both do nothing while soundPlayer is
     * null.
     */
    public static void stopMusic() {
        if (soundPlayer != null)
            soundPlayer.pause();
    }

    public static void resumeMusic() {
        if (soundPlayer != null)
            soundPlayer.replayLast();
    }

    /**
     * Caches the volume the player reports after the change rather than the requested value, so
     * playMusic checks what the player holds.
     */
    public static void setSoundVolume(int volume, boolean flag) {
        soundPlayer.setVolume(volume);
        volumeCache = getVol();
    }

    public static void saveOptions() {
        writeOptions(true);
    }

    /**
     * Reads record 1 as flag bytes at offsets 0 to 4, in the order writeOptions writes them. If
     * the read fails or the record is too short, defaults are set and a new record 1 is created
     * with them.
     */
    public static void loadOptions() {
        try {
            byte[] opt = MyGame.readRecord(1, (byte) 0);
            // A flag is on only when its byte is exactly 1. Any other value reads as off.
            MMain.soundOn = opt[0] == 1;
            MMain.musicOn = opt[1] == 1;
            MMain.reviewAsked = opt[2] == 1;
            MMain.soundLevel = opt[3];
            MMain.backupPending = opt[4] == 1;
        } catch (Exception e) {
            MMain.logMessage("LOAD opt DATA EXCEP-----------------------" + e);

            MMain.soundOn = true;
            MMain.musicOn = true;
            MMain.reviewAsked = false;
            MMain.soundLevel = 1;
            MMain.backupPending = false;

            // Creates the record rather than updating it, because reading it failed.
            writeOptions(false);
        } finally {
            if (MyGame.recordStore != null)
                MyGame.recordStore.close();
        }

    }

    /**
     * Packs the five option values into a 20-byte buffer, where only offsets 0 to 4 are set and
     * the rest stay 0. overwrite chooses updateRecord for an existing record 1 or createRecord for
     * a new one. Errors are logged, not thrown.
     */
    public static void writeOptions(boolean overwrite) {
        try {
            byte[] opt = new byte[20];
            opt[0] = (byte) (MMain.soundOn ? 1 : 0);
            opt[1] = (byte) (MMain.musicOn ? 1 : 0);
            opt[2] = (byte) (MMain.reviewAsked ? 1 : 0);
            opt[3] = MMain.soundLevel;
            opt[4] = (byte) (MMain.backupPending ? 1 : 0);

            if (overwrite) {
                MyGame.updateRecord(1, opt, (byte) 0);
            } else {
                MyGame.createRecord(1, opt, (byte) 0);
            }
        } catch (Exception e) {
            MMain.logMessage("SAVE opt DATA EXCEP-----------------------" + e);
        } finally {
            if (MyGame.recordStore != null)
                MyGame.recordStore.close();
        }
    }

    public static void saveGame() {
        writeGame(true);
    }

    /**
     * Record 0 holds the game. Fields must be read in exactly the order writeGame writes them. The
     * header is 13 bytes (5 single bytes and 2 big-endian ints), followed by ownedUnits, chapterOpen,
     * unitKindLevels as 4-byte ints, and unitKindExp as 4-byte ints.
     */
    public static void loadGame() {
        try {
            // If the record is missing or shorter than the current table sizes need, an exception
            // stops the read part-way, and fields already read keep their loaded values.
            byte[] save = MyGame.readRecord(0, (byte) 0);

            int i = 0;
            MMain.stagesCleared = save[i++];
            MMain.castleLevel = save[i++];
            MMain.dungeonFloor = save[i++];
            MMain.battleDifficulty = save[i++];
            MMain.unlockedBosses = save[i++];
            // totalPoints sits at offsets 5 to 8 and buildPoints at 9 to 12, completing the
            // 13-byte header.
            MMain.totalPoints = readInt(save, i);
            i += 4;
            MMain.buildPoints = readInt(save, i);
            i += 4;

            int j;
            j = 0;
            while (j < GameDataTables.ownedUnits.length) {
                GameDataTables.ownedUnits[j] = save[i++];
                j++;
            }
            j = 0;
            while (j < GameDataTables.chapterOpen.length) {
                GameDataTables.chapterOpen[j] = save[i++];
                j++;
            }

            j = 0;
            while (j < GameDataTables.unitKindLevels.length) {
                GameDataTables.unitKindLevels[j] = readInt(save, i);
                j++;
                i += 4;
            }

            j = 0;
            while (j < GameDataTables.unitKindExp.length) {
                GameDataTables.unitKindExp[j] = readInt(save, i);
                j++;
                i += 4;
            }
        } catch (Exception e) {
            // Creates record 0 from whatever values are in memory at this point, including any
            // that were loaded before the failure.
            writeGame(false);
        } finally {
            if (MyGame.recordStore != null)
                MyGame.recordStore.close();
        }
    }

    /**
     * Record 2 holds items, in the order eventState, dungeonItems, ownedItems (4-byte ints),
     * stageStars, then one tablet byte. This order must match writeItems.
     */
    public static void loadItems() {
        try {
            byte[] item = MyGame.readRecord(2, (byte) 0);

            int i = 0, j;
            j = 0;
            while (j < GameDataTables.eventState.length) {
                GameDataTables.eventState[j] = item[i++];
                j++;
            }
            j = 0;
            while (j < GameDataTables.dungeonItems.length) {
                GameDataTables.dungeonItems[j] = item[i++];
                j++;
            }

            j = 0;
            while (j < GameDataTables.ownedItems.length) {
                GameDataTables.ownedItems[j] = readInt(item, i);
                j++;
                i += 4;
            }

            j = 0;
            while (j < GameDataTables.stageStars.length) {
                GameDataTables.stageStars[j] = item[i++];
                j++;
            }
            // The tablet flag is the single byte right after stageStars.
            MMain.isTablet = item[i++] == 1;

        } catch (Exception e) {
            // On failure, ownedItems slot 4 is set to 1000 and the tablet flag cleared before a
            // new record 2 is created. Entries already read stay as read.
            GameDataTables.ownedItems[4] = 1000;
            MMain.isTablet = false;

            writeItems(false);
        } finally {
            if (MyGame.recordStore != null)
                MyGame.recordStore.close();
        }
    }

    /**
     * Sets progress and points to zero and clears the unit and chapter tables, but does not save.
     * battleDifficulty, unlockedBosses and the item tables are left as they are.
     */
    public static void resetGame() {

        MMain.stagesCleared = 0;
        MMain.castleLevel = 0;
        MMain.totalPoints = 0;
        MMain.buildPoints = 0;
        MMain.dungeonFloor = 0;

        int i;
        // A new game starts with ownedUnits slot 0 set to 1 and all other slots set to 0.
        for (i = 0; i < GameDataTables.ownedUnits.length; i++) {
            if (i == 0)
                GameDataTables.ownedUnits[i] = 1;
            else
                GameDataTables.ownedUnits[i] = 0;
        }
        for (i = 0; i < GameDataTables.chapterOpen.length; i++) {
            GameDataTables.chapterOpen[i] = 0;
        }

        for (i = 0; i < GameDataTables.unitKindLevels.length; i++) {
            GameDataTables.unitKindLevels[i] = 0;
        }
        for (i = 0; i < GameDataTables.unitKindExp.length; i++) {
            GameDataTables.unitKindExp[i] = 0;
        }
    }

    /**
     * Launches the 20 coin effects from a 5-column grid, 10 px apart horizontally and 20 px
     * vertically, starting at coinEffectsX - 20. Example: i = 7 gives column 2 and row 1, so x =
     * coinEffectsX and y = unitBaseY + 20. Visible effects keep flying. loadResources must run first.
     */
    public static void launchCoinEffects() {
        for (int i = 0; i < 20; i++) {
            if (!coinEffects[i].visible) {
                coinEffects[i].launch(coinEffectsX - 20 + (i % 5 * 10), unitBaseY + (i / 5 * 20));
            }
        }
    }

    /**
     * Rebuilds a big-endian int from four bytes, where masking with 0xFF stops sign extension.
     * Example: bytes 0, 0, 1, 44 give 256 + 44 = 300. Throws if fewer than four bytes remain after
     * offset.
     */
    public static int readInt(byte[] data, int offset) {
        return 0 | (0xFF & data[offset]) << 24 | (0xFF & data[offset + 1]) << 16 | (0xFF & data[offset + 2]) << 8 | (0xFF & data[offset + 3]);
    }

    /**
     * Copies strKingHelp[index] into kingHelpChars and restarts kingHelpCount. The old array is
     * dropped and a collection requested before the copy. If strKingHelp is not loaded or index is
     * out of range, this throws after the flags are already set.
     */
    public static void setKingHelp(int index) {
        kingHelpShown = true;
        kingHelpActive = true;
        kingHelpCount = 0;
        kingHelpOffset = index;
        kingHelpChars = null;
        System.gc();
        kingHelpChars = strKingHelp[index].toCharArray();
    }

    /**
     * Only records the request: popupOpen tells later frames to show popup id, a line of strPopup.
     * Buttons 1 gives it two buttons (yes and no), any other value one.
     */
    public static void openPopup(int id, byte buttons) {
        popupOpen = true;
        popupId = id;
        popupButtons = buttons;
    }

    public static void onPause() {
    }

    /**
     * Closes what an earlier scene left on screen: the popup, the text message, the king's help and
     * the shared coin effects.
     */
    public static void clearOverlays() {
        popupOpen = false;
        msgTicks = 0;
        kingHelpActive = false;
        // coinEffects stays null until loadResources runs, so this check lets overlays be cleared
        // before that.
        if (coinEffects != null) {
            for (int i = 0; i < coinEffects.length; i++)
                coinEffects[i].setVisible(false);
        }
    }

    public static int getVol() {
        return soundPlayer.getVolume();
    }

    /**
     * Setting msgTicks to 1 marks a new message as started at x, y, replacing any earlier one.
     */
    public static void showFloatingText(String msg, int x, int y) {
        msgTicks = 1;
        msgText = msg;
        msgX = x;
        msgY = y;
    }

    /**
     * Stores val big-endian at offset to offset + 3, the layout readInt reverses. Example: 300
     * writes 0, 0, 1, 44.
     */
    public static void writeInt(byte[] data, int offset, int val) {
        data[offset] = (byte) ((val >> 24) & 0xff);
        data[offset + 1] = (byte) ((val >> 16) & 0xff);
        data[offset + 2] = (byte) ((val >> 8) & 0xff);
        data[offset + 3] = (byte) ((val) & 0xff);
    }

    /**
     * Layout of state: [0] kind, [1] second header byte, [2..10] nine ownedUnits slots, [11..19] the
     * value for each slot, [20] dungeon floor, [21..30] ten dungeonItems bytes. 120 or any value above 99
     * sets every flag. 0 passes the array to applyUnitRecord, and its failure returns false. Any
     * exception is logged and returns false without saving.
     */
    public static boolean applyRestoreRecord(int state[]) {
        try {
            // Kind 120 only opens every chapter and sets the floor and boss count from state[20].
            // Units, stages and dungeon items are left alone.
            if (state[0] == 120) {
                for (int i = 0; i < GameDataTables.chapterOpen.length; i++) {
                    GameDataTables.chapterOpen[i] = 1;
                }
                int floor = state[20];
                // unlockedBosses takes the tens digit of the floor. Example: 23 gives 2.
                MMain.unlockedBosses = (byte) (floor / 10);
                MMain.dungeonFloor = (byte) floor;
            } else if (state[0] != 0) {
                int pos = 0;
                MMain.stagesCleared = (byte) state[pos++];
                MMain.castleLevel = (byte) state[pos++];

                for (int i = 0; i < 9; i++) {
                    byte kind = (byte) state[pos++];
                    // Only positive slot values are applied. The slot value is also the
                    // unitKindLevels index, and its value comes from state[11 + slot].
                    if (kind > 0) {
                        GameDataTables.ownedUnits[i] = kind;
                        GameDataTables.unitKindLevels[kind] = state[i + 11];
                    }
                }
                if (state[0] > 99) {
                    for (int i = 0; i < GameDataTables.chapterOpen.length; i++) {
                        GameDataTables.chapterOpen[i] = 1;
                    }
                    int floor = state[20];
                    MMain.unlockedBosses = (byte) (floor / 10);
                    MMain.dungeonFloor = (byte) floor;
                } else {
                    // storyStages has 7 entries per row, and the first entry is the number of
                    // leading flags to set. Example: state[0] = 3 reads storyStages[21].
                    int chapter = GameDataTables.storyStages[state[0] * MMain.STAGE_RECORD_SIZE];
                    for (int i = 0; i < chapter; i++) {
                        GameDataTables.chapterOpen[i] = 1;
                    }
                }
                // Copied whether or not state[0] is above 99, from state[21] through state[30].
                for (int i = 0; i < 10; i++) {
                    GameDataTables.dungeonItems[i] = (byte) state[i + 21];
                }
            } else if (!applyUnitRecord(state)) {
                return false;
            }

            // Reached only after a branch has finished without error, so record 0 then holds the
            // restored values.
            saveGame();
            return true;
        } catch (Exception e) {
            MMain.logMessage("EXCEP ==============================" + e);
        }
        return false;
    }

    /**
     * Same layout as applyRestoreRecord, except that totalPoints comes from state[21]. Returns false
     * if any index is out of range.
     */
    public static boolean applyBackup(int state[]) {
        boolean result = true;

        try {
            int pos = 0;
            // There is no kind 0 or kind 120 case here: state[0] is always the stage count and
            // selects the chapter rule below.
            MMain.stagesCleared = (byte) state[pos++];
            MMain.castleLevel = (byte) state[pos++];

            for (int i = 0; i < 9; i++) {
                byte kind = (byte) state[pos++];
                if (kind > 0) {
                    GameDataTables.ownedUnits[i] = kind;
                    GameDataTables.unitKindLevels[kind] = state[i + 11];
                }
            }
            if (state[0] > 99) {
                for (int i = 0; i < GameDataTables.chapterOpen.length; i++) {
                    GameDataTables.chapterOpen[i] = 1;
                }
                int floor = state[20];
                MMain.unlockedBosses = (byte) (floor / 10);
                MMain.dungeonFloor = (byte) floor;
            } else {
                int chapter = GameDataTables.storyStages[state[0] * MMain.STAGE_RECORD_SIZE];
                for (int i = 0; i < chapter; i++) {
                    GameDataTables.chapterOpen[i] = 1;
                }
            }
            // state[21] is the slot that applyRestoreRecord reads as the first dungeonItems byte.
            // dungeonItems are not restored here.
            MMain.totalPoints = state[21];

            saveGame();

        } catch (Exception e) {
            // Changes made before the failure stay in memory and are not saved.
            result = false;
        }
        return result;
    }

    /**
     * Serializes the same fields in the same order that loadGame reads them, then updates or
     * creates record 0.
     */
    public static void writeGame(boolean overwrite) {
        // The size is the 13-byte header plus one byte per ownedUnits and chapterOpen entry and
        // four per level, and the next line adds four per exp entry. Example: 9 units, 10
        // chapters, 20 levels and 20 exps give 13 + 9 + 10 + 80 + 80 = 192 bytes.
        int slen = GameDataTables.ownedUnits.length + 13 + GameDataTables.chapterOpen.length + GameDataTables.unitKindLevels.length * 4;
        byte[] save = new byte[slen + GameDataTables.unitKindExp.length * 4];
        try {
            int i = 0;
            save[i++] = MMain.stagesCleared;
            save[i++] = MMain.castleLevel;
            save[i++] = MMain.dungeonFloor;
            save[i++] = MMain.battleDifficulty;
            save[i++] = MMain.unlockedBosses;

            writeInt(save, i, MMain.totalPoints);
            i += 4;
            writeInt(save, i, MMain.buildPoints);
            i += 4;

            int j;
            j = 0;
            while (j < GameDataTables.ownedUnits.length) {
                save[i++] = GameDataTables.ownedUnits[j];
                j++;
            }
            j = 0;
            while (j < GameDataTables.chapterOpen.length) {
                save[i++] = GameDataTables.chapterOpen[j];
                j++;
            }

            j = 0;
            while (j < GameDataTables.unitKindLevels.length) {
                writeInt(save, i, GameDataTables.unitKindLevels[j]);
                j++;
                i += 4;
            }

            j = 0;
            while (j < GameDataTables.unitKindExp.length) {
                writeInt(save, i, GameDataTables.unitKindExp[j]);
                j++;
                i += 4;
            }

            if (overwrite) {
                MyGame.updateRecord(0, save, (byte) 0);
            } else {
                MyGame.createRecord(0, save, (byte) 0);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so callers such as saveGame cannot tell that a save
            // failed.
            MMain.logMessage("SAVE DATA EXCEPTION----------------------" + e);
        } finally {
            if (MyGame.recordStore != null)
                MyGame.recordStore.close();
        }
    }

    /**
     * state[1] is the army slot, state[2] the unit kind and state[3] its level. Each is narrowed
     * to a byte, so only -128 to 127 survive. A negative slot or kind throws, and the method
     * returns false.
     */
    public static boolean applyUnitRecord(int[] state) {
        boolean result = true;

        try {

            int slot = (byte) state[1];
            int kind = (byte) state[2];
            int level = (byte) state[3];

            GameDataTables.ownedUnits[slot] = (byte) kind;
            // A kind beyond unitKindLevels throws after ownedUnits has already changed, and that
            // change is not saved.
            GameDataTables.unitKindLevels[kind] = level;

            saveGame();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Serializes record 2 in the order loadItems reads it, then updates or creates it. Errors are
     * logged and not thrown.
     */
    public static void writeItems(boolean overwrite) {

        // stageStars and the trailing tablet byte are not counted in the length, so they must fit
        // in the extra 200 bytes. If they do not, the copy throws, the error is logged and nothing
        // is written.
        int slen = GameDataTables.eventState.length + GameDataTables.dungeonItems.length + GameDataTables.ownedItems.length * 4 + 200;
        byte[] save = null;

        try {
            save = new byte[slen];
            int j;

            int i = 0;
            j = 0;
            while (j < GameDataTables.eventState.length) {
                save[i++] = GameDataTables.eventState[j];
                j++;
            }
            j = 0;
            while (j < GameDataTables.dungeonItems.length) {
                save[i++] = GameDataTables.dungeonItems[j];
                j++;
            }
            j = 0;
            while (j < GameDataTables.ownedItems.length) {
                writeInt(save, i, GameDataTables.ownedItems[j]);
                j++;
                i += 4;
            }

            j = 0;
            while (j < GameDataTables.stageStars.length) {
                save[i++] = GameDataTables.stageStars[j];
                j++;
            }

            // The tablet flag goes last, where loadItems expects it. Any unused tail of the 200
            // extra bytes stays 0.
            save[i++] = (byte) (MMain.isTablet ? 1 : 0);

            if (overwrite) {
                MyGame.updateRecord(2, save, (byte) 0);
            } else {
                MyGame.createRecord(2, save, (byte) 0);
            }
        } catch (Exception e) {
            MMain.logMessage("SAVE ITEM EXCEPTION----------------------" + e);
        } finally {
            if (MyGame.recordStore != null)
                MyGame.recordStore.close();
        }
    }

    public static int identity(int v) {
        return v;
    }

    protected boolean running = true;
    Timer timer;
    TimerTask timerTask;
    Paint paint = new Paint();
    /**
     * Until this is true, drawFrame only paints black and leaves redrawNeeded set, so gameLoop
     * keeps waiting.
     */
    public boolean entered = false;
    /**
     * Starts locked. gameLoop unlocks it once a redraw has been consumed, and stopTimer locks it
     * again. Keys that arrive while it is locked are dropped.
     */
    public boolean inputLocked = true;
    /**
     * Volatile because the Timer thread spins on it while the UI thread clears it in drawFrame.
     */
    public volatile boolean redrawNeeded = true;
    /**
     * Cleared by flushDirty and set after onDraw, so gameLoop can wait until the invalidate it
     * posted has been drawn.
     */
    private volatile boolean drawFinished = true;
    /**
     * Union of areas marked since the last flush, in screen pixels with inclusive bounds.
     * flushDirty resets it to an empty box, with left and top at the screen size and right and
     * bottom at 0, so the next min and max start fresh.
     */
    private boolean dirty = false;
    private int dirtyLeft;
    private int dirtyTop;
    private int dirtyRight;
    private int dirtyBottom;
    public Path clipPath = new Path();

    /**
     * Resets stateTicks, cancels any earlier task and Timer, and schedules a new task that starts
     * at once with fixed delay TIMER_PERIOD_MS. Each run calls update and then gameLoop on the
     * Timer's own background thread. Timer runs its tasks one at a time, so runs never overlap.
     */
    public void startTimer() {
        running = true;
        stateTicks = 0;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    update();
                    gameLoop();
                }
            };
            timer.schedule(timerTask, 0, TIMER_PERIOD_MS);
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("timer::" + timer);
            System.out.println("myTask::" + timerTask);
        }
    }

    public void stopTimer() {
        // Input is locked and a redraw is flagged, so the next gameLoop waits in its first loop
        // until a draw of the entered scene clears redrawNeeded.
        inputLocked = true;
        redrawNeeded = true;

        running = false;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        soundPlayer.stopMusic();
    }

    protected void drawBackground(Canvas g) {
    }

    /**
     * The frame is drawn at x, y plus its offset, so adding the offset gives its top-left corner.
     */
    protected void markDirtyFrame(View canvas, int x, int y, Frame frame) {
        markDirty(canvas, x + frame.offsetX, y + frame.offsetY, frame.bitmap.getWidth(), frame.bitmap.getHeight());
    }

    /**
     * Converts the inclusive box to a width and height: for example, left 10 and right 29 give
     * width 20. It then passes them to markDirty, which posts an invalidate for the whole view,
     * since postInvalidate takes no rectangle. Finally the box is reset to empty.
     */
    protected synchronized void flushDirty(View canvas) {
        dirty = false;
        drawFinished = false;
        markDirty(canvas, dirtyLeft, dirtyTop, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
        dirtyLeft = MMain.screenWidth;
        dirtyTop = MMain.screenHeight;
        dirtyBottom = 0;
        dirtyRight = 0;
    }

    protected void drawOverlay(Canvas g) {
    }

    protected void handleKey(int keycode) {
    }

    protected void handleKeyUp(int keycode) {
    }

    public void update() {
    }

    public void onEnter(int mode) {
    }

    protected void onEvent(int eventId) {
    }

    protected void onStateChange(int newState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.scale(scaleX, scaleY);
        canvas.save();
        drawFrame(canvas);
        drawFinished = true;
    }

    /**
     * Grows the box to cover x to x + width - 1 and y to y + height - 1. Example: after a reset,
     * marking x = 5 with width 10 gives left 5 and right 14. postInvalidate may be called from the
     * Timer thread. Synchronized with flushDirty and setRepaint so the box is never read and grown
     * at the same time.
     */
    protected synchronized void markDirty(View canvas, int x, int y, int width, int height) {
        dirtyLeft = Math.min(x, dirtyLeft);
        dirtyTop = Math.min(y, dirtyTop);
        dirtyRight = Math.max(x + width - 1, dirtyRight);
        dirtyBottom = Math.max(y + height - 1, dirtyBottom);
        dirty = true;
        canvas.postInvalidate();
    }

    private void drawFrame(Canvas canvas) {
        // Until the scene is entered the whole screen is only cleared to black.
        if (!entered) {
            paint.setColor(Color.rgb(0, 0, 0));
            canvas.drawRect(new RectF(0, 0, MMain.screenWidth, MMain.screenHeight), paint);
        } else {
            drawBackground(canvas);
            drawOverlay(canvas);
            // Only a draw of the entered scene releases a gameLoop that is waiting on redrawNeeded.
            redrawNeeded = false;
        }
    }

    /**
     * Queues the key code while input is unlocked, and always reports the event as handled, so
     * keys this view receives do not reach default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        Log.i("mCanvas onKeyDown " + inputLocked, "" + keyCode);
        if (!inputLocked) {
            keyQueue[keyTail] = keyCode;
            keyTail = (keyTail + 1) % keyQueue.length;
        }
        return true;
    }

    /**
     * A release is stored as code + 1000 so that processKeyQueue can tell it from a press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        Log.i("mCanvas onKeyUp " + inputLocked, "" + keyCode);
        if (!inputLocked) {
            keyQueue[keyTail] = keyCode + 1000;
            keyTail = (keyTail + 1) % keyQueue.length;
        }
        return true;
    }

    /**
     * Marks the whole screen dirty, with inclusive bounds 0 to width - 1 and 0 to height - 1, and
     * posts an invalidate.
     */
    protected synchronized void setRepaint(View canvas) {
        dirtyLeft = 0;
        dirtyTop = 0;
        dirtyRight = MMain.screenWidth - 1;
        dirtyBottom = MMain.screenHeight - 1;
        dirty = true;
        canvas.postInvalidate();
    }

    /**
     * onStateChange runs while gameState still holds the old state, so the hook can compare the
     * two. stateTicks restarts before the new state is stored.
     */
    protected void setState(int newState) {
        onStateChange(newState);
        stateTicks = 0;
        gameState = newState;
    }

    public void setTimer(int delay) {
        frameDelayMs = delay;
    }

    public void onLeave() {
    }

    public void onStop() {
    }

    /**
     * Loads bitmaps and string arrays into the static fields and builds 20 twinkle, 20 snow and 20
     * coin sprites. It must run before launchCoinEffects or setKingHelp are used. Running it again
     * replaces everything it loaded.
     */
    public void loadResources() {

        numberImages = MMain.loadBitmapsNumbered("n", 56);
        uiOpImages = MMain.loadBitmapsNumbered("ui_op", 4);
        portraitSheet = MMain.loadBitmap("md");

        twinkleSprites = new SpriteEffect2[20];
        Bitmap[] spr = MMain.loadBitmapsNumbered("tw", 5);

        for (int i = 0; i < 20; i++)
            twinkleSprites[i] = new SpriteEffect2(spr, (byte) 4);

        spr = MMain.loadBitmapsNumbered("snow", 4);

        snowSprites = new SpriteEffect2[20];
        for (int i = 0; i < 20; i++)
            snowSprites[i] = new SpriteEffect2(spr, (byte) 5);

        uiMapImages = MMain.loadBitmapsNumbered("ui_map", 13);

        strPopup = getResources().getStringArray(R.array.popup_messages);
        strKingHelp = getResources().getStringArray(R.array.king_help);

        strThanks = getResources().getStringArray(R.array.str_thanks);

        strUnitDlg = getResources().getStringArray(R.array.str_unitDlg);
        strUnitTip = getResources().getStringArray(R.array.str_UnitTip);
        strUnitName = getResources().getStringArray(R.array.strUnitName);
        strInfo = getResources().getStringArray(R.array.strInfo);
        strMission = getResources().getStringArray(R.array.str_mission);

        strItemHelp = getResources().getStringArray(R.array.str_itemHelp);
        strBossDlg = getResources().getStringArray(R.array.strBossDlg);
        strBossName = getResources().getStringArray(R.array.strBossName);

        strKingsItem = getResources().getStringArray(R.array.strKingsItem);
        strDungeonItem = getResources().getStringArray(R.array.strDungeonItem);

        strStageName = getResources().getStringArray(R.array.strStageName);
        strTip = getResources().getStringArray(R.array.strTip);

        strDungeonHelp = getResources().getStringArray(R.array.str_dungeonHelp);
        strLoadHelp = getResources().getStringArray(R.array.strLoadHelp);
        strGameHelp = getResources().getStringArray(R.array.str_gameHelp);

        strDialog0 = getResources().getStringArray(R.array.strDialog_0);
        strDialog1 = getResources().getStringArray(R.array.strDialog_1);
        strDialog2 = getResources().getStringArray(R.array.strDialog_2);

        shotMessages = getResources().getStringArray(R.array.shot_messages);
        strGlobal = getResources().getStringArray(R.array.strGlobal);
        strOption = getResources().getStringArray(R.array.strOption);
        strEvent = getResources().getStringArray(R.array.strEvent);
        strPost = getResources().getStringArray(R.array.strPost);
        strMenu = getResources().getStringArray(R.array.strMenu);
        strReview = getResources().getStringArray(R.array.strReview);
        strMonName = getResources().getStringArray(R.array.strMonName);
        strMonHelp = getResources().getStringArray(R.array.strMonHelp);
        strUnitStat = getResources().getStringArray(R.array.strUnitStat);

        coinEffects = new BallSprite[20];

        Bitmap[] coinImages = MMain.loadBitmapsFromNames(GameResources.itemFiles[4]);

        for (int i = 0; i < 20; i++)
            coinEffects[i] = new BallSprite(coinImages);
    }

    /**
     * Runs one frame on the Timer thread. It waits for a pending redraw, unlocks input, calls
     * onFrame and handles queued keys. If anything was marked dirty, it flushes and waits until
     * onDraw finishes. It then sleeps so the frame lasts frameDelayMs from when onFrame returned:
     * with 50 ms and 12 ms spent afterwards, it sleeps 38 ms.
     */
    public void gameLoop() {
        if (gameThread == null) {
            gameThread = Thread.currentThread();
        }
        // wait until the pending redraw has been consumed
        try {
            // An interrupt during this wait is caught outside the loop, so it ends the wait early.
            while (redrawNeeded) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
        }
        // Input opens only once a draw of an entered scene has cleared redrawNeeded.
        inputLocked = false;
        onFrame();
        lastFrameTime = System.currentTimeMillis();
        processKeyQueue();
        if (dirty) {
            dirty = false;
            flushDirty(this);
            while (!drawFinished) {
                Thread.yield();
            }
        }
        long now = System.currentTimeMillis();
        long sleepTime = frameDelayMs + lastFrameTime - now;
        try {
            if (sleepTime > 0) {
                lastFrameTime = now + sleepTime;
                Thread.sleep(sleepTime);
            } else {
                lastFrameTime = now;
                Thread.yield();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        stateTicks += 1;
    }

    /**
     * Drains the ring buffer in arrival order on the game thread. Any code of 800 or more is
     * treated as a release and has 1000 subtracted: for example, 1004 becomes handleKeyUp(4).
     */
    private void processKeyQueue() {
        int code = 0;
        while (keyHead != keyTail) {
            code = keyQueue[keyHead];
            keyHead = (keyHead + 1) % keyQueue.length;
            // key releases are queued with an offset of 1000
            if (code >= 800) {
                code = code - 1000;
                handleKeyUp(code);
            } else {
                handleKey(code);
            }
        }
    }
    /**
     * Per-frame hook called by gameLoop after the redraw wait and before queued keys are handled.
     */
    public void onFrame() {
    }

    /**
     * Delay in ms between scheduled task runs. frameDelayMs separately sets how long each gameLoop
     * sleeps.
     */
    public static final int TIMER_PERIOD_MS = 60;
    public static final boolean ENABLE_SOUND = true;
}
