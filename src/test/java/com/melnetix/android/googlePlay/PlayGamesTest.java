/*
 * Runs MyGame under Robolectric through GameHost and checks its Play Games calls while the client
 * never connects: the sign-in at start fails without a dialog, a sign-in the user asks for records
 * an error and shows one, and after a sign-out a restart stays signed out. Each test builds a
 * fresh host in start and releases it in stop.
 */
package com.melnetix.android.googlePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.melnetix.nakedking2free.GameHost;
import com.melnetix.nakedking2free.MyGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * BaseGameActivity's Play Games helpers, on MyGame over GameHelper and the stand-in client, which
 * never signs anybody in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesTest {
	GameHost host;

	@Before
	public void start() throws Exception {
		host = new GameHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Returns the message of the newest dialog only while it is showing, so a dismissed prompt
	 * reads as null.
	 */
	static String openMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void helpersSignInFailsAndTheRestDoNothingWhileSignedOut() throws Exception {
		MyGame game = host.activity;
		host.run(200);
		assertFalse(game.isSignedIn());
		// Only a sign-in the user asked for tells them that it failed.
		assertNull(openMessage());
		assertSame(game.getHelper().getGoogleApiClient(), game.getApiClient());
		game.showLeaderboards();
		game.sendGiftIntent(BaseGameActivity.GIFT_SEND_TYPE, null);
		game.unlockAchievement("achievement");
		// Signed out, none of the three calls launches an activity; showLeaderboards returns
		// before building its intent.
		assertNull(shadowOf(game).getNextStartedActivity());

		game.beginUserInitiatedSignIn();
		assertTrue(game.hasSignInError());
		assertTrue(openMessage().startsWith("Sign-in failed"));
		game.dismissSignInPrompt();
		assertNull(openMessage());

		// After a sign-out, the next start does not try to sign in again.
		game.signOut();
		// signOut cleared connectOnStart, so this restart does not try to connect.
		host.controller.stop().start();
		assertFalse(game.isSignedIn());
		assertNull(openMessage());
		// Only the message is checked, because openMessage reads the message view alone.
		game.showAlertWithTitle("Title", "Message");
		assertEquals("Message", openMessage());
	}
}
