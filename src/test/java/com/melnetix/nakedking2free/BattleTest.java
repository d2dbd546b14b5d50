package com.melnetix.nakedking2free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.android.billingclient.api.BillingClient;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Battles started from the menu and played with taps (display pixels = game units on 1280x720;
 * the rects are GameResources.uiRects around the centre 640,360). Where a whole battle would
 * take minutes, fields put the scene where a player would get, and the deciding step is played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	GameHost host;

	@Before
	public void start() throws Exception {
		host = new GameHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Title, then "continue" (main panel row 1, tapped twice); waits for the prep screen. */
	GameScene continueToPrepScreen(int stage) throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		MMain.stagesCleared = (byte) stage;
		assertTrue(host.runUntil(() -> host.activity.menuScene.tick > 20, 10000));
		host.tap(640, 600);
		host.run(300);
		host.tap(640, 400);
		host.tap(640, 400);
		return prepScreen();
	}

	/** Waits for the battle scene: its intro pans to the enemy castle and back, then the prep screen slides in. */
	GameScene prepScreen() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof GameScene, 10000));
		GameScene scene = host.activity.battleScene;
		assertTrue(host.runUntil(() -> scene.phase == 1 && scene.prepSlide == -1, 20000));
		return scene;
	}

	/** Knocks the enemy castle down at once: the result pages follow. */
	void knockDownTheEnemyCastle(GameScene scene) throws Exception {
		scene.buildings[scene.enemyCastleCell].health = 0;
		scene.buildings[scene.enemyCastleCell].takeDamage(1, 0);
		assertTrue(host.runUntil(() -> scene.phase == 4, 10000));
	}

	/** Knocks the enemy castle down at once and taps through the result pages to the next floor's intro. */
	void winToTheNextFloor(GameScene scene) throws Exception {
		knockDownTheEnemyCastle(scene);
		assertTrue(tapUntil(() -> scene.phase == 0, 30000));
	}

	/** Queues the bench's first unit (rect 8, tapped twice) and starts the battle (rect 17). */
	void queueAndStart(GameScene scene) throws Exception {
		host.tap(780, 115);
		host.tap(780, 115);
		assertEquals(2, scene.deckCount);
		host.tap(260, 630);
		// A bonus mission (mode 11) shows its goal first; a tap starts the round.
		assertTrue(host.runUntil(() -> scene.phase == 2 || scene.phase == 11, 5000));
		if (scene.phase == 11) {
			host.tap(640, 300);
		}
		assertTrue(host.runUntil(() -> scene.phase == 2, 5000));
	}

	boolean tapUntil(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The free version's result page offers coins (a native dialog): the player declines.
			Dialog offer = ShadowDialog.getLatestDialog();
			if (offer instanceof AlertDialog && offer.isShowing()) {
				((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			host.tap(640, 300);
			host.run(150);
		}
		return true;
	}

	@Test
	public void storyBattleFromContinueToAWin() throws Exception {
		GameScene scene = continueToPrepScreen(2);
		queueAndStart(scene);
		int gold = GameDataTables.ownedItems[4];
		// Create button 1 (rect 24, 130 apart) summons the queued unit.
		host.tap(270, 630);
		assertTrue(host.runUntil(() -> scene.allyCount > 1, 10000));
		Building castle = scene.buildings[scene.enemyCastleCell];
		castle.health = 1;
		scene.allies[1].renderer.setPosX(castle.posX - 120);
		assertTrue(host.runUntil(() -> scene.phase == 3, 15000));
		assertTrue(host.runUntil(() -> scene.phase == 4, 10000));
		// The result pages, then the next stage's intro.
		assertTrue(tapUntil(() -> scene.phase == 0, 30000));
		assertEquals(3, scene.stageId);
		assertEquals(3, MMain.stagesCleared);
		byte stars = GameDataTables.stageStars[2];
		assertTrue(stars > 0);
		assertTrue(GameDataTables.ownedItems[4] > gold);
		// Saved as well: the records hold the new stage and the stars.
		assertTrue(host.runUntil(() -> GameHost.saved(0)[0] == 3 && GameHost.savedDataBuffer(2) == stars, 5000));
	}

	@Test
	public void aDefeatRetriesTheStage() throws Exception {
		GameScene scene = continueToPrepScreen(2);
		queueAndStart(scene);
		Building castle = scene.buildings[scene.playerCastleCell];
		castle.health = 1;
		scene.spawnMonster((byte) 22, -1, castle.posX + 100, GameConstants.groundY);
		assertTrue(host.runUntil(() -> scene.phase == 6, 15000));
		assertTrue(tapUntil(() -> scene.phase == 0, 20000));
		assertEquals(2, scene.stageId);
		assertEquals(2, MMain.stagesCleared);
	}

	@Test
	public void summoningSpendsTheBudgetAndPutsTheUnitOnTheField() throws Exception {
		GameScene scene = continueToPrepScreen(2);
		queueAndStart(scene);
		int budget = scene.playerBudget;
		host.tap(270, 630);
		assertEquals(budget - (75 + 25 * GameDataTables.characterStats[1][8]), scene.playerBudget);
		assertTrue(host.runUntil(() -> scene.allyCount == 2 && scene.allies[1].kind == 1 && scene.allies[1].visible, 10000));
		// The miner brings budget back.
		int spent = scene.playerBudget;
		assertTrue(host.runUntil(() -> scene.playerBudget > spent, 15000));
	}

	@Test
	public void itemLinesAreBoughtWithGoldAndSpentOnASummon() throws Exception {
		GameScene scene = continueToPrepScreen(5);
		// Rect 18 slides to the item view.
		host.tap(470, 630);
		assertTrue(host.runUntil(() -> scene.prepPage == 2 && scene.prepSlide == -1, 5000));
		GameDataTables.ownedItems[4] = scene.battleItems[4] = 100;
		int owned = scene.battleItems[0];
		// Lane 0 (rect 5) is the selected one, so a tap buys it.
		host.tap(335, 250);
		assertEquals(owned + 1, scene.battleItems[0]);
		assertEquals(70, scene.battleItems[4]);
		// Back to the bench (rect 7), queue a unit and start; the item line (rect 29) arms the
		// next summon.
		host.tap(1010, 630);
		assertTrue(host.runUntil(() -> scene.prepPage == 0 && scene.prepSlide == -1, 5000));
		queueAndStart(scene);
		host.tap(1035, 535);
		assertEquals(0, scene.armedItem);
		host.tap(270, 630);
		assertEquals(owned, scene.battleItems[0]);
		assertEquals(-1, scene.armedItem);
		assertTrue(scene.spawnTimers[1] > 0);
	}

	@Test
	public void theBossStageWaitsAtTheBossUntilATap() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		MMain.stagesCleared = 9;
		assertTrue(host.runUntil(() -> host.activity.menuScene.tick > 20, 10000));
		host.tap(640, 600);
		host.run(300);
		host.tap(640, 400);
		host.tap(640, 400);
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof GameScene, 10000));
		GameScene scene = host.activity.battleScene;
		assertTrue(host.runUntil(() -> scene.viewRight > scene.maxScroll, 20000));
		assertTrue(scene.bossWave);
		assertEquals(42, scene.monsters[0].kind);
		host.run(1000);
		assertEquals(0, scene.phase);
		host.tap(640, 300);
		assertTrue(host.runUntil(() -> scene.phase == 1, 10000));
	}

	@Test
	public void theDungeonGoesOnToTheNextFloorAfterAWin() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		assertTrue(host.runUntil(() -> host.activity.menuScene.tick > 20, 10000));
		MMain.stagesCleared = 100;
		MMain.dungeonFloor = 3;
		host.tap(640, 600);
		host.run(300);
		host.tap(640, 400);
		host.tap(640, 400);
		// After the last story stage "continue" says so (popup 17); its OK goes to the dungeon.
		host.key(82);
		GameScene scene = prepScreen();
		assertEquals(2, GameScene.gameMode);
		assertEquals(103, scene.stageId);
		queueAndStart(scene);
		winToTheNextFloor(scene);
		assertEquals(4, scene.dungeonFloor);
	}

	@Test
	public void backOnThePrepScreenLeavesToTheMenu() throws Exception {
		GameScene scene = continueToPrepScreen(2);
		// Rect 4 (back) asks (popup 20); its yes (rect 52) leaves.
		host.tap(80, 60);
		assertTrue(GameView.popupOpen);
		assertEquals(20, GameView.popupId);
		host.tap(480, 520);
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 10000));
	}

	/** Re-enters the menu with the progress just set (its icons unlock on entry) and opens the main page. */
	MenuView menuWithProgress() throws Exception {
		MenuView menu = host.activity.menuScene;
		MMain.switchScene(menu, 2);
		assertTrue(host.runUntil(() -> MMain.currentScene == menu && menu.tick > 20, 10000));
		if (menu.drawMode == 0) {
			host.tap(640, 600);
		}
		assertTrue(host.runUntil(() -> menu.drawMode == 1, 5000));
		return menu;
	}

	/** Summons the queued unit (create button 1), brings it to the enemy castle left at 1 hit point. */
	void winTheRound(GameScene scene) throws Exception {
		host.tap(270, 630);
		assertTrue(host.runUntil(() -> scene.allyCount > 1, 10000));
		Building castle = scene.buildings[scene.enemyCastleCell];
		castle.health = 1;
		scene.allies[1].renderer.setPosX(castle.posX - 120);
		assertTrue(host.runUntil(() -> scene.phase == 4, 25000));
	}

	@Test
	public void aClearedStageIsReplayedFromTheMap() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		MMain.stagesCleared = 20;
		GameDataTables.chapterOpen[0] = GameDataTables.chapterOpen[1] = 1;
		GameDataTables.stageStars[1] = 0;
		MenuView menu = menuWithProgress();
		// Map icon (rect 36), the first chapter's marker, then its second tile (rect 35 grid).
		host.tap(790, 655);
		assertEquals(7, menu.screenState);
		host.tap(305, 60);
		assertTrue(menu.detailOpen);
		host.tap(475, 170);
		GameScene scene = prepScreen();
		assertEquals(3, GameScene.gameMode);
		assertEquals(1, scene.stageId);
		queueAndStart(scene);
		winTheRound(scene);
		assertTrue(tapUntil(() -> scene.phase == 0, 30000));
		// The replay goes on to the next stage; progress stays, the stars are saved.
		assertEquals(2, scene.stageId);
		assertEquals(20, MMain.stagesCleared);
		assertTrue(GameDataTables.stageStars[1] > 0);
	}

	@Test
	public void theBossModeGoesOnToTheNextFloorAfterAWin() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		MMain.stagesCleared = 100;
		MMain.unlockedBosses = 1;
		MenuView menu = menuWithProgress();
		// After stage 99 the map opens on the bosses page; the first boss's marker asks (popup 36).
		host.tap(790, 655);
		assertEquals(1, menu.pageMode);
		host.tap(720, 230);
		assertEquals(36, GameView.popupId);
		host.tap(480, 520);
		GameScene scene = prepScreen();
		assertEquals(4, GameScene.gameMode);
		assertEquals(100, scene.stageId);
		queueAndStart(scene);
		winToTheNextFloor(scene);
		assertEquals(1, scene.dungeonFloor);
		assertTrue(MMain.currentScene instanceof GameScene);
	}

	@Test
	public void theCastleIsUpgradedInThePauseDialog() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		MMain.castleLevel = 0;
		MMain.buildPoints = 1000;
		GameDataTables.ownedItems[4] = 2000;
		GameScene scene = continueToPrepScreen(2);
		queueAndStart(scene);
		int gold = scene.battleItems[4];
		// Pause (rect 45), the list's first entry twice: the castle page; its button is rect 46.
		host.tap(1170, 50);
		assertTrue(host.runUntil(() -> scene.inDialog && scene.panelMotion == -1, 5000));
		host.tap(640, 180);
		assertTrue(host.runUntil(() -> scene.dialogPage == 5, 5000));
		host.tap(640, 550);
		assertEquals(1, scene.castleBuilding);
		assertTrue(host.runUntil(() -> scene.castleLevel == 1, 15000));
		assertEquals(gold - 400, scene.battleItems[4]);
		assertEquals(850, scene.buildPoints);
		// Saved at once, so that leaving the battle now keeps the level and both payments.
		assertTrue(host.runUntil(() -> GameHost.saved(0)[1] == 1 && GameHost.savedLastTickTime() == 850
				&& GameHost.savedCounter(4) == gold - 400, 5000));
	}

	@Test
	public void theHerosSkillButtonCastsItsSkill() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		// The hero chosen on an earlier result page waits in bench slot 5.
		GameDataTables.ownedUnits[5] = 16;
		try {
			GameScene scene = continueToPrepScreen(5);
			host.tap(1040, 275);
			host.tap(1040, 275);
			assertEquals(16, scene.deck[1]);
			host.tap(260, 630);
			assertTrue(host.runUntil(() -> scene.phase == 2 || scene.phase == 11, 5000));
			if (scene.phase == 11) {
				host.tap(640, 300);
			}
			assertTrue(host.runUntil(() -> scene.phase == 2, 5000));
			scene.playerBudget = 1000;
			host.tap(270, 630);
			// The hero's build bar is long: it is put near its end; the hero comes when it is full.
			assertTrue(scene.spawnTimers[1] > 0);
			scene.spawnTimers[1] = GameDataTables.characterStats[16][9] * 6 - 1;
			assertTrue(host.runUntil(() -> scene.heroType == 16, 10000));
			Unit hero = scene.allies[scene.heroIndex];
			assertTrue(host.runUntil(() -> hero.actState == 1, 10000));
			// Skill 0 (rect 29) casts unit 57 beside the hero.
			host.tap(1035, 535);
			assertEquals(57, scene.heroSkillUnit);
			assertTrue(host.runUntil(() -> java.util.Arrays.stream(scene.allies)
					.anyMatch(u -> u != null && u.kind == 57 && u.visible), 10000));
		} finally {
			GameDataTables.ownedUnits[5] = 0;
		}
	}

	@Test
	public void aStatusPanelOpensWhereItIsDrawn() throws Exception {
		// Stage 10 brings two new monsters; their panels sit from rect 10 leftwards, 150 apart.
		GameScene scene = continueToPrepScreen(10);
		queueAndStart(scene);
		assertEquals(2, scene.statusPanelCount);
		host.tap(1070, 150);
		assertEquals(StatusPanel.STATE_ACTIVE, scene.statusPanels[1].state);
		assertEquals(0, scene.statusPanels[0].state);
		// The close button (rect 39) puts it away.
		host.tap(1000, 125);
		assertEquals(StatusPanel.STATE_DONE, scene.statusPanels[1].state);
	}

	@Test
	public void coinsBoughtOnTheResultPageAreKept() throws Exception {
		GameScene scene = continueToPrepScreen(5);
		queueAndStart(scene);
		knockDownTheEnemyCastle(scene);
		// After stage 3 the free version's result page offers a coin pack: the player pays for it.
		BillingClient.paidForTests = true;
		int battleGold;
		try {
			Dialog offer = null;
			for (int i = 0; i < 100 && !(offer instanceof AlertDialog && offer.isShowing()); i++) {
				host.tap(640, 300);
				host.run(150);
				offer = ShadowDialog.getLatestDialog();
			}
			assertNotNull(offer);
			battleGold = scene.battleItems[4];
			((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(300);
		} finally {
			BillingClient.paidForTests = false;
		}
		int packGold = GameDataTables.packGold[0];
		assertTrue(tapUntil(() -> scene.phase == 0, 30000));
		assertTrue(GameDataTables.ownedItems[4] >= battleGold + packGold);
	}

	/** Monsters (scene.monsters) of kind 22 spawned at x; the one with the lower index first. */
	BossUnit[] twoMonstersAt(GameScene scene, int x) {
		scene.spawnMonster((byte) 22, -1, x, GameConstants.groundY);
		scene.spawnMonster((byte) 22, -1, x, GameConstants.groundY);
		BossUnit[] two = new BossUnit[2];
		for (int i = 0, n = 0; n < 2 && i < scene.monsterCount; i++) {
			if (scene.monsters[i] != null && scene.monsters[i].visible && scene.monsters[i].kind == 22) {
				two[n++] = scene.monsters[i];
			}
		}
		return two;
	}

	@Test
	public void attacksHitWhatTheirRulesAllowOnce() throws Exception {
		GameScene scene = continueToPrepScreen(2);
		queueAndStart(scene);
		host.tap(270, 630);
		assertTrue(host.runUntil(() -> scene.allyCount > 1 && scene.allies[1].visible, 10000));
		// The pause dialog holds the field still while the attacks are played on it.
		host.tap(1170, 50);
		assertTrue(host.runUntil(() -> scene.inDialog && scene.panelMotion == -1, 5000));
		Building castle = scene.buildings[scene.enemyCastleCell], home = scene.buildings[scene.playerCastleCell];
		// The monsters are put by the player's castle, away from the enemy's.
		int cx = castle.posX, mx = home.posX + 200;
		Unit unit = scene.allies[1];
		BossUnit[] monsters = twoMonstersAt(scene, mx);

		// A unit's sweep (type 2) hits the first monster; kind 55 is not hit by a unit.
		monsters[1].kind = 55;
		unit.renderer.setPosX(mx);
		unit.renderer.setPosY(GameConstants.groundY);
		int first = monsters[0].health, second = monsters[1].health;
		assertEquals(mx, scene.findTargetInRange(unit, null, 50, 100, (byte) 2, 500));
		assertTrue(monsters[0].health < first);
		assertEquals(second, monsters[1].health);

		// Both castles on one spot past the enemy's, reached by both sides: a lockState 4 attacker
		// doubles (unit side) or triples (monster side) the damage on each of them once.
		int spot = cx + 2000;
		home.posX = castle.posX = spot;
		home.owner = castle.owner = 3;
		home.health = castle.health = 100000;
		unit.renderer.setPosX(spot);
		unit.subType = 4;
		scene.findTargetInRange(unit, null, 50, 100, (byte) 2, 100);
		for (Building b : new Building[] {home, castle}) {
			assertTrue(100000 - b.health >= 200 && 100000 - b.health < 300);
		}
		unit.renderer.setPosX(mx);
		home.health = castle.health = 100000;
		monsters[0].renderer.setPosX(spot);
		monsters[0].subType = 4;
		scene.findTargetInRange(monsters[0], null, 50, 100, (byte) 3, 100);
		for (Building b : new Building[] {home, castle}) {
			assertTrue(100000 - b.health >= 300 && 100000 - b.health < 400);
		}

		// A tank (stats[10] 2) does not move into an empty slot before it.
		int back = java.util.Arrays.asList(scene.monsters).indexOf(monsters[1]);
		BossUnit before = scene.monsters[back - 1];
		scene.monsters[back - 1] = null;
		monsters[1].stats[10] = 2;
		scene.sortUnits();
		assertEquals(null, scene.monsters[back - 1]);
		scene.monsters[back - 1] = before;

		// A monster stunned in the air lands, and its stun then runs out.
		BossUnit monster = monsters[1];
		monster.kind = 22;
		monster.setJumping(true);
		monster.setStun(true, 2);
		assertTrue(monster.isJumping && monster.isStunned);
		for (int i = 0; i < 200 && (monster.isJumping || monster.isStunned); i++) {
			monster.update();
		}
		assertFalse(monster.isJumping || monster.isStunned);

		// Its health bar: red over the black background.
		Bitmap bar = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bar);
		canvas.translate(-(monster.getX() - 15), -(monster.getY() - monster.renderer.frameHeight - 10));
		monster.health = monster.maxHealth;
		monster.drawHpBar(canvas);
		assertEquals(Color.RED, bar.getPixel(1, 1));
	}
}
