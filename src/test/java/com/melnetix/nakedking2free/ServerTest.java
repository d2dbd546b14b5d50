package com.melnetix.nakedking2free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The online jobs, played through MyGame against the game-server stand-in: the intro's checks,
 * the post box, the data page's backup, load and restore, the ranking registration and the
 * popup shown when the server does not answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {
	GameHost host;

	@Before
	public void start() throws Exception {
		host = new GameHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	// Waits for the menu and opens its panel, as the first touch on the title does.
	MenuView openMenu() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 30000));
		MenuView menu = (MenuView) MMain.currentScene;
		assertTrue(host.runUntil(() -> menu.tick > 20, 30000));
		host.tap(1000, 450);
		assertEquals(1, menu.drawMode);
		return menu;
	}

	boolean popupShown(int id) {
		return GameView.popupOpen && GameView.popupId == id;
	}

	@Test
	public void introShowsTheUpdatePopupAndTheServersNotices() throws Exception {
		host.server.setVersion("1.2.0", 2, "A new version is out.");
		host.server.setNotice("Server notice: maintenance at noon.");
		host.server.setEvent("Event: double gold this week.");
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof IntroScene
				&& ((IntroScene) MMain.currentScene).showingUpdate, 15000));
		IntroScene intro = (IntroScene) MMain.currentScene;
		assertEquals("1.2.0", intro.newVersion);
		assertEquals("A new version is out.", intro.updateMessage);
		host.shot("intro-update");
		// The popup's right button closes it; the notice and the event follow.
		host.tap(790, 600);
		assertTrue(host.runUntil(() -> intro.showingNotice, 5000));
		assertEquals("Server notice: maintenance at noon.", GameView.serverReply);
		host.shot("intro-notice");
		host.tap(640, 600);
		assertTrue(host.runUntil(() -> intro.showingEvent, 5000));
		assertEquals("Event: double gold this week.", MMain.eventNotice);
		host.shot("intro-event");
		host.tap(640, 600);
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 10000));
	}

	@Test
	public void introGoesOnPastRepliesTooShortToRead() throws Exception {
		// A server whose every page is two characters long: no version, notice or event to show.
		HttpServer shortReplies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		shortReplies.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("v1".getBytes());
			exchange.close();
		});
		shortReplies.start();
		try {
			host.activity.baseUrl = "http://127.0.0.1:" + shortReplies.getAddress().getPort() + "/";
			assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 30000));
		} finally {
			shortReplies.stop(0);
		}
	}

	@Test
	public void introBlocksABannedId() throws Exception {
		host.activity.putPreference("userid2", "777");
		host.server.ban("777");
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof IntroScene
				&& ((IntroScene) MMain.currentScene).showingExit, 15000));
		host.run(500);
		assertTrue(((IntroScene) MMain.currentScene).showingExit);
		host.shot("intro-banned");
		// A touch would end the process; the next test starts with no request pending instead.
		GameView.requestPending = false;
	}

	@Test
	public void postBoxGrantsTheGiftAndSavesIt() throws Exception {
		MenuView menu = openMenu();
		int gold = GameDataTables.ownedItems[4];
		host.tap(60, 650);
		assertTrue(host.runUntil(() -> menu.screenState == 6 && menu.entries != null, 5000));
		assertEquals(2, menu.entryCount);
		host.shot("post-box");
		// GET on the first row: the server deletes the mail, then the gift of 500 gold is applied.
		host.tap(920, 275);
		assertTrue(host.runUntil(() -> menu.entries[0].applied, 5000));
		assertEquals(gold + 500, GameDataTables.ownedItems[4]);
		host.shot("post-box-got");
		assertTrue(host.runUntil(() -> GameHost.savedCounter(4) == gold + 500, 5000));
	}

	@Test
	public void dataPageBacksUpThenLoadsAndAppliesTheBackup() throws Exception {
		MenuView menu = openMenu();
		// A player past stage 9 with 800 points leaves a battle: the menu backs the progress up.
		MMain.stagesCleared = 12;
		MMain.totalPoints = 800;
		MMain.switchScene(host.activity.menuScene, 2);
		assertTrue(host.runUntil(() -> !GameView.requestPending && GameView.msgText == GameView.strPopup[2], 30000));
		host.shot("data-backed-up");
		MMain.stagesCleared = 3;
		MMain.totalPoints = 0;
		assertTrue(host.runUntil(() -> menu.tick > 20, 30000));
		host.tap(1000, 450);
		host.tap(180, 650);
		assertEquals(4, menu.screenState);
		host.tap(500, 505);
		assertTrue(host.runUntil(() -> menu.saveData != null && !GameView.requestPending, 30000));
		assertEquals(12, menu.saveData[0]);
		host.shot("data-loaded");
		host.tap(640, 505);
		assertTrue(popupShown(31));
		host.tap(480, 540);
		assertTrue(host.runUntil(() -> popupShown(24), 5000));
		assertEquals(12, MMain.stagesCleared);
		assertEquals(800, MMain.totalPoints);
		host.shot("data-load-applied");
	}

	@Test
	public void dataPageRestoresTheRecordOfAnotherId() throws Exception {
		MenuView menu = openMenu();
		host.tap(180, 650);
		host.tap(820, 505);
		// The id whose record the stand-in's data file holds.
		host.text("12345");
		assertTrue(host.runUntil(() -> menu.saveData != null && !GameView.requestPending, 30000));
		assertTrue(menu.restoreMode);
		host.shot("data-restored");
		host.tap(640, 505);
		assertTrue(popupShown(23));
		host.tap(480, 540);
		assertTrue(host.runUntil(() -> popupShown(24), 5000));
		assertEquals(12, MMain.stagesCleared);
		assertEquals(1, MMain.castleLevel);
		assertEquals(2, GameDataTables.ownedUnits[1]);
		assertEquals(3, GameDataTables.unitKindLevels[2]);
		assertEquals(1, GameDataTables.dungeonItems[0]);
	}

	@Test
	public void dataPageShowsWhatTheServerDoesNotHave() throws Exception {
		MenuView menu = openMenu();
		host.tap(180, 650);
		// No backup was made under this player's id.
		host.tap(500, 505);
		assertTrue(host.runUntil(() -> popupShown(32), 30000));
		host.tap(640, 520);
		host.tap(820, 505);
		host.text("999");
		assertTrue(host.runUntil(() -> popupShown(22), 30000));
		assertEquals(null, menu.saveData);
	}

	@Test
	public void battleRegistersTheNicknameAndLoadsTheRanking() throws Exception {
		openMenu();
		// A player past stage 40 without a nickname starts a battle, as the map's start does.
		MMain.stagesCleared = 41;
		MMain.nickname = null;
		GameScene battle = host.activity.battleScene;
		battle.setGameMode((byte) 0);
		MMain.loadStageRecord(MMain.stagesCleared, 0);
		MMain.switchScene(battle, -1);
		assertTrue(host.runUntil(() -> MMain.currentScene == battle && !battle.inputLocked, 30000));
		// Unit kind 1 at level 7 in the deck; the battle's dialog, as the back key opens it during
		// play (the battle itself is not played here).
		battle.deck[1] = 1;
		GameDataTables.unitKindLevels[1] = 7;
		battle.openDialog(0);
		// The ranking entry of the dialog, tapped twice, asks whether to register.
		host.tap(640, 410);
		host.tap(640, 410);
		assertTrue(host.runUntil(() -> popupShown(25), 5000));
		host.tap(480, 540);
		host.text("King");
		assertTrue(host.runUntil(() -> popupShown(28), 30000));
		host.tap(480, 540);
		assertTrue(host.runUntil(() -> battle.lineCount == 1, 30000));
		// Rank, name and the score the server made from the levels that setInfo2.php received.
		assertEquals("[1, King, 7]", battle.lines.toString());
		assertEquals("King", host.activity.getPreference("username2"));
		host.shot("ranking");
	}

	@Test
	public void aRequestTheServerDoesNotAnswerEndsInAPopup() throws Exception {
		openMenu();
		host.server.stop();
		host.tap(60, 650);
		assertTrue(host.runUntil(() -> popupShown(19), 60000));
		assertTrue(!GameView.requestPending);
		host.shot("no-answer");
	}
}
