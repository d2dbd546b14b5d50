/*
 * Drives MenuView through GameHost with taps at the coordinates the menu draws at and with key
 * events, then checks screen states, popup ids, scene switches and the saved records. Each test
 * gets a fresh GameHost in start() and ends it in stop(). Tests set progress statics such as
 * MMain.stagesCleared before calling openMainPanel, which must come first; openSubOptions and the
 * popup taps only work once the panel has finished sliding in.
 */
package com.melnetix.nakedking2free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu's jobs, played with taps on what the menu draws (display pixels = game units). Progress
 * that a player would have reached is set before the menu is first entered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	/**
	 * Popup buttons: yes at x 480 and no at x 800 for two-button popups, a lone OK at x 640, all
	 * on y 520.
	 */
	static final int YES_X = 480, NO_X = 800, OK_X = 640, BUTTON_Y = 520;
	static final int ROW_X = 640, ROW0_Y = 270, ROW1_Y = 400;
	/**
	 * The icon row at y 655 has map, castle, help and community 150 units apart.
	 */
	static final int ICON_Y = 655, MAP_X = 790, CASTLE_X = 940, HELP_X = 1090, COMMUNITY_X = 1240;
	GameHost host;
	/**
	 * Compared by identity with MMain.currentScene to tell whether the menu is the running scene.
	 */
	MenuView menu;

	@Before
	public void start() throws Exception {
		host = new GameHost();
		menu = host.activity.menuScene;
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Waits through the logo and loading until the title has dropped, then opens the main panel. */
	void openMainPanel() throws Exception {
		// The 40 s limit covers the logo and loading, which run before the menu is entered.
		assertTrue(host.runUntil(() -> MMain.currentScene == menu && menu.entered && menu.tick > 20, 40000));
		host.tap(640, 600);
		// drawMode is checked straight after the tap. Waiting for slideState -1, the same state
		// openSubOptions waits for, keeps later taps from landing while the panel still moves.
		assertEquals(1, menu.drawMode);
		assertTrue(host.runUntil(() -> menu.slideState == -1, 5000));
	}

	void assertPopup(int id) {
		// The message names the expected id, so a failure shows which popup never opened.
		assertTrue("popup " + id, GameView.popupOpen);
		assertEquals(id, GameView.popupId);
	}

	/** The battle scene is shown in the mode, and its timer has started, so stop() ends it. */
	boolean battleEntered(int mode) throws Exception {
		GameScene battle = host.activity.battleScene;
		// The scene must be current and attached to a parent. The extra 300 ms lets its timer
		// start, and the result is false on a timeout or when gameMode differs.
		boolean shown = host.runUntil(() -> MMain.currentScene == battle && battle.getParent() != null, 20000);
		host.run(300);
		return shown && GameScene.gameMode == mode;
	}

	/** Taps row 0 "start" (the first tap selects it, the second acts) and waits for the sub-options. */
	void openSubOptions() throws Exception {
		// On a fresh panel rowFlags[0] is false, so two taps are sent; if row 0 is already
		// selected, one tap acts.
		if (!menu.rowFlags[0]) {
			host.tap(ROW_X, ROW0_Y);
		}
		host.tap(ROW_X, ROW0_Y);
		assertTrue(host.runUntil(() -> menu.screenState == 1 && menu.slideState == -1, 5000));
	}

	@Test
	public void newGameGoesThroughTheSlotPageAndBothCutScenesToTheBattle() throws Exception {
		openMainPanel();
		// "continue" with no progress: a harmless mistake that shows popup 10.
		host.tap(ROW_X, ROW1_Y);
		host.tap(ROW_X, ROW1_Y);
		assertPopup(10);
		host.tap(OK_X, BUTTON_Y);
		assertFalse(GameView.popupOpen);
		openSubOptions();
		// With no progress, "new game" goes to the slot page without the reset question.
		host.tap(640, 265);
		assertTrue(host.runUntil(() -> menu.screenState == 2 && menu.slideState == -1, 5000));
		// The slot page starts on slot 1. The first tap at y 493 only moves the highlight to slot
		// 2, and the second tap on the highlighted slot chooses it, giving battleDifficulty 2.
		assertEquals(1, menu.highlightSlot);
		host.tap(640, 493);
		assertEquals(2, menu.highlightSlot);
		host.tap(640, 493);
		assertEquals(2, MMain.battleDifficulty);
		assertTrue(host.runUntil(() -> menu.drawMode == 2, 5000));
		assertTrue(host.runUntil(() -> menu.lineIndex == 1, 20000));
		// The intro's remaining lines run 50 ticks each; skip to the end of the last one.
		menu.lineIndex = menu.dialogLines.length - 1;
		menu.frameTicks = 45;
		assertTrue(host.runUntil(() -> menu.drawMode == 3 && menu.subPhase == 1, 15000));
		// At most 40 taps, 200 ms apart. The loop stops as soon as subPhase leaves 1, and the
		// assert below catches a cut scene that never advanced.
		for (int i = 0; i < 40 && menu.subPhase == 1; i++) {
			host.tap(640, 360);
			host.run(200);
		}
		assertEquals(2, menu.subPhase);
		assertTrue(battleEntered(0));
	}

	@Test
	public void continueWithProgressStartsTheStoryBattle() throws Exception {
		MMain.stagesCleared = 5;
		openMainPanel();
		// With stagesCleared 5 row 1 is already flagged, so one tap starts the story battle, where
		// the no-progress test needed two.
		assertTrue(menu.rowFlags[1]);
		host.tap(ROW_X, ROW1_Y);
		assertTrue(battleEntered(0));
	}

	@Test
	public void newGameWithProgressAsksBeforeTheReset() throws Exception {
		MMain.stagesCleared = 30;
		openMainPanel();
		openSubOptions();
		host.tap(640, 265);
		assertPopup(1);
		// No leaves stagesCleared at 30; Yes then resets it to 0 and moves on to the slot page.
		host.tap(NO_X, BUTTON_Y);
		assertFalse(GameView.popupOpen);
		assertEquals(30, MMain.stagesCleared);
		host.tap(640, 265);
		host.tap(YES_X, BUTTON_Y);
		assertEquals(0, MMain.stagesCleared);
		assertTrue(host.runUntil(() -> menu.screenState == 2 && menu.slideState == -1, 5000));
		// BACK on the slot page returns to the main page.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, menu.screenState);
	}

	@Test
	public void modeOneIsLockedBeforeStage25() throws Exception {
		MMain.stagesCleared = 24;
		openMainPanel();
		openSubOptions();
		// At stage 24, y 365 (mode 1) and y 465 (mode 2) both answer with popup 0. Raising
		// stagesCleared to 25 without reopening the page unlocks mode 1, so the check reads the
		// static when the tap lands.
		host.tap(640, 365);
		assertPopup(0);
		host.tap(OK_X, BUTTON_Y);
		host.tap(640, 465);
		assertPopup(0);
		host.tap(OK_X, BUTTON_Y);
		MMain.stagesCleared = 25;
		host.tap(640, 365);
		assertTrue(battleEntered(1));
	}

	@Test
	public void challengeModeAfterStage99ClearsTheChallengeProgress() throws Exception {
		MMain.stagesCleared = 100;
		MMain.dungeonFloor = 7;
		MMain.unlockedBosses = 3;
		openMainPanel();
		openSubOptions();
		// At stage 100 the mode-2 option asks first with popup 14; yes clears dungeonFloor and
		// unlockedBosses before the battle starts.
		host.tap(640, 465);
		assertPopup(14);
		host.tap(YES_X, BUTTON_Y);
		assertTrue(battleEntered(2));
		assertEquals(0, MMain.dungeonFloor);
		assertEquals(0, MMain.unlockedBosses);
	}

	@Test
	public void continueAfterTheLastStageOpensTheChallenge() throws Exception {
		MMain.stagesCleared = 100;
		openMainPanel();
		host.tap(ROW_X, ROW1_Y);
		assertPopup(17);
		host.tap(OK_X, BUTTON_Y);
		assertTrue(battleEntered(2));
	}

	@Test
	public void endingAfterTheLastStoryStageReturnsToTheMenu() throws Exception {
		MMain.stagesCleared = 100;
		assertTrue(host.runUntil(() -> MMain.currentScene == menu && menu.tick > 5, 40000));
		// Switching to the menu with argument 1 goes straight to the ending, drawMode 4, with no
		// panel.
		MMain.switchScene(menu, 1);
		assertTrue(host.runUntil(() -> menu.drawMode == 4, 5000));
		// A tap completes a line that is typing or shows the next; the last line must finish typing.
		for (int i = 0; i < 40 && menu.subPhase < 2; i++) {
			host.tap(640, 360);
			host.run(200);
		}
		assertEquals(2, menu.subPhase);
		// The final tap only closes the ending once frameTicks has passed 40; it then lands on
		// drawMode 0 with popup 15.
		assertTrue(host.runUntil(() -> menu.frameTicks > 40, 10000));
		host.tap(640, 360);
		assertEquals(0, menu.drawMode);
		assertPopup(15);
	}

	@Test
	public void soundAndMusicTogglesAreSavedAndVolumeKeysStepTheMusicStream() throws Exception {
		openMainPanel();
		// Sound toggles at (1120, 60) and music at (1230, 60). The options record keeps them in
		// bytes 0 and 1, written from the game's thread, so the check polls for up to 5 s.
		host.tap(1120, 60);
		assertFalse(MMain.soundOn);
		host.tap(1230, 60);
		assertFalse(MMain.musicOn);
		assertTrue(host.runUntil(() -> GameHost.saved(1)[0] == 0 && GameHost.saved(1)[1] == 0, 5000));
		host.tap(1120, 60);
		assertTrue(MMain.soundOn);

		AudioManager audio = SoundManager.getAudioManager();
		// Starting from 3, one volume-up gives 4 and two volume-downs give 2: each key press moves
		// the music stream by one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void developerAndCommunityLinksOpenTheBrowser() throws Exception {
		MMain.stagesCleared = 1;
		openMainPanel();
		// The developer link opens the browser at once, while the community icon asks first with
		// popup 12.
		host.tap(970, 60);
		Intent developer = shadowOf(host.activity).getNextStartedActivity();
		assertNotNull(developer);
		assertEquals(Intent.ACTION_VIEW, developer.getAction());
		host.tap(COMMUNITY_X, ICON_Y);
		assertPopup(12);
		host.tap(YES_X, BUTTON_Y);
		Intent community = shadowOf(host.activity).getNextStartedActivity();
		assertNotNull(community);
		assertEquals(Intent.ACTION_VIEW, community.getAction());
	}

	@Test
	public void helpTabsAndArrowsAndBackStayInTheMenu() throws Exception {
		openMainPanel();
		host.tap(HELP_X, ICON_Y);
		assertEquals(3, menu.screenState);
		// x 925 is next and x 355 is previous. From page 0, next gives 1 and two previous taps
		// give the last page, so paging wraps around.
		host.tap(925, 360);
		assertEquals(1, menu.helpPage);
		host.tap(355, 360);
		host.tap(355, 360);
		assertEquals(menu.helpImages.length - 1, menu.helpPage);
		// Tabs sit on y 200. On tab 1 a single previous tap from the first page wraps to the last
		// monster page.
		host.tap(640, 200);
		assertEquals(1, menu.tabIndex);
		host.tap(355, 360);
		assertEquals(GameView.strMonHelp.length - 1, menu.monsterPage);
		host.tap(820, 200);
		assertEquals(2, menu.tabIndex);
		host.tap(925, 360);
		assertEquals(1, menu.tipPage);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, menu.screenState);
		// After BACK the menu must stay current and on the main page for a further second.
		host.run(1000);
		assertTrue(MMain.currentScene == menu);
		assertEquals(0, menu.screenState);
		// The close button does the same.
		host.tap(HELP_X, ICON_Y);
		host.tap(1205, 265);
		assertEquals(0, menu.screenState);
	}

	@Test
	public void mapShowsChaptersAndStarsAndReplaysAClearedStage() throws Exception {
		MMain.stagesCleared = 30;
		GameDataTables.chapterOpen[0] = 1;
		GameDataTables.chapterOpen[1] = 1;
		GameDataTables.chapterOpen[2] = 1;
		// Three open chapters make unlockedCount 3. The three stars go on the tile the replay tap
		// below picks.
		GameDataTables.stageStars[10 + 2] = 3;
		openMainPanel();
		host.tap(MAP_X, ICON_Y);
		assertEquals(7, menu.screenState);
		assertEquals(3, menu.unlockedCount);
		// Bosses are locked before stage 99: a floating message. The tab's lower half lies over
		// the icon row, which the map covers.
		host.tap(880, 605);
		assertEquals(0, menu.pageMode);
		assertTrue(GameView.msgTicks > 0);
		// Chapter 2's node (mapNodeOffsets[0][2..3] = -320, 50), then the marker above it.
		host.tap(640 - 320, 360 + 50);
		assertEquals(1, menu.selectedNode);
		host.tap(640 - 320 - 15, 360 + 50 - 100);
		assertTrue(menu.detailOpen);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, menu.screenState);
		host.tap(MAP_X, ICON_Y);
		host.tap(640 - 320, 360 + 50);
		host.tap(640 - 320 - 15, 360 + 50 - 100);
		// Tile 3 of chapter 2 (three stars) is stage chapterBosses[0] + 3.
		host.tap(640 - 340 + 2 * 170, 360 - 200);
		assertTrue(battleEntered(3));
	}

	@Test
	public void bossesPageOpensAfterStage99AndFightsABeatenBoss() throws Exception {
		MMain.stagesCleared = 100;
		MMain.unlockedBosses = 2;
		openMainPanel();
		host.tap(MAP_X, ICON_Y);
		// After stage 99 the map opens on the bosses page, pageMode 1, instead of chapters.
		assertEquals(1, menu.pageMode);
		// Boss 3 is not beaten yet: its marker does nothing.
		host.tap(640 + 360, 360 - 140);
		assertEquals(2, menu.selectedNode);
		host.tap(640 + 360, 360 - 140 - 80);
		assertFalse(GameView.popupOpen);
		host.tap(640 + 180, 360 - 180);
		assertEquals(1, menu.selectedNode);
		host.tap(640 + 180, 360 - 180 - 80);
		assertPopup(36);
		host.tap(YES_X, BUTTON_Y);
		assertTrue(battleEntered(4));
	}

	@Test
	public void castleBuildRefusesThenBuildsInHundredTicks() throws Exception {
		MMain.stagesCleared = 30;
		// Three tries: 100 points with 1000 gold gives popup 6, 200 points with 300 gold gives
		// popup 11, and 200 points with 1000 gold builds.
		MMain.castleLevel = 0;
		MMain.buildPoints = 100;
		GameDataTables.ownedItems[4] = 1000;
		openMainPanel();
		host.tap(CASTLE_X, ICON_Y);
		assertEquals(8, menu.screenState);
		host.tap(640, 550);
		assertPopup(6);
		host.tap(OK_X, BUTTON_Y);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, menu.screenState);

		MMain.buildPoints = 200;
		GameDataTables.ownedItems[4] = 300;
		host.tap(CASTLE_X, ICON_Y);
		host.tap(640, 550);
		assertPopup(11);
		host.tap(OK_X, BUTTON_Y);
		host.tap(1205, 265);

		GameDataTables.ownedItems[4] = 1000;
		host.tap(CASTLE_X, ICON_Y);
		host.tap(640, 550);
		assertEquals(1, menu.buildMode);
		assertTrue(host.runUntil(() -> menu.buildTicks > 2, 5000));
		// 95 ticks leaves the build a few ticks short of its 100.
		menu.buildTicks = 95;
		// Game record byte 1 becomes castle level 1, build points go from 200 to 50 and gold from
		// 1000 to 600, so this build costs 150 points and 400 gold.
		assertTrue(host.runUntil(() -> GameHost.saved(0)[1] == 1 && GameHost.savedLastTickTime() == 50
				&& GameHost.savedCounter(4) == 600, 5000));
		assertEquals(1, MMain.castleLevel);

		// At castle level 4 the build button answers with popup 18 instead of building.
		MMain.castleLevel = 4;
		host.tap(640, 550);
		assertPopup(18);
	}

	@Test
	public void exitAsksFirstAndBackOrNoDismissIt() throws Exception {
		openMainPanel();
		// BACK on the main panel asks with popup 2 and a second BACK closes it. The button at (80,
		// 60) asks the same, and no leaves the activity running.
		host.key(KeyEvent.KEYCODE_BACK);
		assertPopup(2);
		host.key(KeyEvent.KEYCODE_BACK);
		assertFalse(GameView.popupOpen);
		host.tap(80, 60);
		assertPopup(2);
		host.tap(NO_X, BUTTON_Y);
		assertFalse(GameView.popupOpen);
		assertFalse(host.activity.isFinishing());
	}
}
