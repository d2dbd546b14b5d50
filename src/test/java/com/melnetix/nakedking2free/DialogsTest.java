package com.melnetix.nakedking2free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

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
 * The native dialogs MyGame opens for the scenes, the coin shop's purchase, and the Play Games
 * helpers, played through the scenes' own touch handling. The battle scene is put into the page a
 * player would reach (pause dialog, result page, shop view) by setting its fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
	// Display pixels equal game units on the 1280x720 test display (GameResources.uiRects + 640/360).
	static final int YES_X = 480, YES_Y = 520;
	GameHost host;

	@Before
	public void start() throws Exception {
		host = new GameHost();
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView && MMain.currentScene.running, 20000));
	}

	@After
	public void stop() {
		BillingClient.paidForTests = false;
		host.stop();
	}

	/**
	 * The battle scene, driven from here while the menu's timer is stopped: its touch handling and
	 * its update() run as the scene thread would run them.
	 */
	GameScene battle() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene.timer != null, 20000));
		MMain.currentScene.stopTimer();
		GameScene scene = host.activity.battleScene;
		scene.inputLocked = false;
		return scene;
	}

	void touch(GameScene scene, int x, int y) throws Exception {
		long now = SystemClock.uptimeMillis();
		scene.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		scene.onTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		host.run(50);
	}

	boolean tickUntil(GameScene scene, BooleanSupplier condition) throws Exception {
		return host.runUntil(() -> {
			scene.update();
			return condition.getAsBoolean();
		}, 20000);
	}

	void openDataPage() throws Exception {
		MenuView menu = host.activity.menuScene;
		assertTrue(host.runUntil(() -> menu.tick > 20, 20000));
		host.tap(640, 600);
		assertTrue(host.runUntil(() -> menu.drawMode == 1, 20000));
		host.tap(180, 650);
		assertTrue(host.runUntil(() -> menu.screenState == 4, 20000));
	}

	static AlertDialog openDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	void press(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(200);
	}

	@Test
	public void nicknameEntryChecksTheNameAndRegistersForTheRanking() throws Exception {
		GameScene scene = battle();
		MMain.stagesCleared = 40;
		MMain.nickname = null;
		scene.openDialog(0);
		// The pause dialog's ranking entry (the third), touched twice, asks for a nickname.
		touch(scene, 640, 410);
		touch(scene, 640, 410);
		assertTrue(GameView.popupOpen && GameView.popupId == 25);
		touch(scene, YES_X, YES_Y);
		host.text("");
		assertFalse(GameView.requestPending);
		assertNull(MMain.enteredNickname);
		touch(scene, 640, 410);
		touch(scene, 640, 410);
		touch(scene, YES_X, YES_Y);
		host.text("King");
		assertEquals(6, GameView.requestType);
		// searchID2.php finds the name free: popup 28 asks to register it.
		assertTrue(tickUntil(scene, () -> GameView.popupOpen && GameView.popupId == 28));
		touch(scene, YES_X, YES_Y);
		assertTrue(tickUntil(scene, () -> scene.lines != null && scene.lines.contains("King")));
		assertEquals("King", MMain.nickname);
		assertEquals("King", host.activity.getPreference("username2"));
	}

	@Test
	public void restoreByIdSendsTheIdAndShowsTheReply() throws Exception {
		openDataPage();
		// The data page's restore button opens the id input; an unknown id is answered "0".
		host.tap(820, 505);
		host.text("");
		assertFalse(GameView.requestPending);
		MenuView menu = host.activity.menuScene;
		host.tap(820, 505);
		host.text("123456");
		assertEquals(8, GameView.requestType);
		assertTrue(host.runUntil(() -> GameView.popupOpen && GameView.popupId == 22, 20000));
		host.shot("dialogs-restore");
	}

	@Test
	public void reviewRequestIsShownOnceAfterABattle() throws Exception {
		GameScene scene = battle();
		MMain.stagesCleared = 25;
		for (int round = 0; round < 2; round++) {
			scene.openDialog(0);
			// The fourth entry, touched twice, asks to leave; yes goes back to the menu.
			touch(scene, 640, 525);
			touch(scene, 640, 525);
			assertTrue(GameView.popupOpen && GameView.popupId == 20);
			touch(scene, YES_X, YES_Y);
			AlertDialog review = openDialog();
			host.run(1500);
			if (round == 0) {
				assertEquals(GameView.strReview[1], message(review));
				host.shot("dialogs-review");
				review.dismiss();
				assertTrue(MMain.reviewAsked);
				assertTrue(host.runUntil(() -> GameHost.saved(1)[2] == 1, 5000));
			} else {
				assertNull(review);
			}
		}
	}

	@Test
	public void freeVersionResultOffersACoinPackAfterStageThree() throws Exception {
		GameScene scene = battle();
		int gold = GameDataTables.ownedItems[4];
		scene.phase = 4;
		scene.resultPageTicks = 20;
		// Up to stage 3 the result goes straight on.
		MMain.stagesCleared = 3;
		scene.resultPage = 2;
		touch(scene, 640, 360);
		assertNull(openDialog());
		assertEquals(5, scene.phase);
		MMain.stagesCleared = 4;
		scene.phase = 4;
		touch(scene, 640, 360);
		AlertDialog offer = openDialog();
		assertTrue(message(offer).contains(GameDataTables.priceLabels[0]));
		assertEquals(5, scene.resultPage);
		host.shot("dialogs-offer");
		press(offer);
		host.run(300);
		// The stand-in answers unpaid: nothing is granted and the free version stays locked.
		assertEquals(gold, GameDataTables.ownedItems[4]);
		assertFalse(MMain.unlocked);
	}

	@Test
	public void coinPackInTheShopViewIsGrantedOnlyWhenPaid() throws Exception {
		GameScene scene = battle();
		int gold = GameDataTables.ownedItems[4];
		scene.phase = 1;
		scene.prepPage = 2;
		scene.battleFlag = 0;
		touch(scene, 960, 470);
		assertEquals(2, scene.battleFlag);
		// The lanes sit 210 apart; lane 1 is pack 1.
		touch(scene, 545, 250);
		host.shot("dialogs-shop");
		press(openDialog());
		assertEquals(1, host.activity.selectedSku);
		host.run(300);
		assertEquals(gold, GameDataTables.ownedItems[4]);

		BillingClient.paidForTests = true;
		touch(scene, 755, 250);
		press(openDialog());
		host.run(300);
		int granted = gold + GameDataTables.packGold[2];
		assertEquals(granted, GameDataTables.ownedItems[4]);
		assertTrue(host.runUntil(() -> GameHost.savedCounter(4) == granted, 5000));
		assertFalse(MMain.unlocked);
	}

	@Test
	public void routeButtonsOnTheDataPageGoToSignInFirst() throws Exception {
		openDataPage();
		host.tap(530, 255);
		assertTrue(GameView.popupOpen && GameView.popupId == 21);
		host.tap(YES_X, YES_Y);
		assertTrue(host.runUntil(() -> host.activity.getHelper().hasSignInError(), 3000));
		// Nobody is signed in, so sendGiftRequest starts the sign-in, which fails on the stand-in.
		assertTrue(host.activity.getHelper().hasSignInError());
		assertTrue(message(openDialog()).startsWith("Sign-in failed"));
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		host.shot("dialogs-route");
		openDialog().dismiss();
		// A request sent from sendGiftRequest is reported to eventInvite2.php; its first reply counts it.
		int invites = GameDataTables.eventState[0];
		host.activity.onActivityResult(2, Activity.RESULT_OK, null);
		assertTrue(host.runUntil(() -> GameView.popupOpen && GameView.popupId == 34, 20000));
		assertEquals(invites + 1, GameDataTables.eventState[0]);
	}
}
