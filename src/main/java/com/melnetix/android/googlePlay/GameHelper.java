package com.melnetix.android.googlePlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Keeps the GoogleApiClient of a game activity: connects it when the activity starts (and when the
 * user asks to sign in), drops it when the activity stops, and tells the GameHelperListener how each
 * sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GameHelper";

	private Activity activity;
	private final int clientMode;	// which game APIs the activity asked for
	private final GoogleApiClient apiClient;
	private GameHelperListener listener;
	private boolean debugLog = false;

	// false once the user signed out: the next start does not sign in again by itself
	private boolean connectOnStart = true;
	// the sign-in under way was asked for by the user, so a failure is shown to them
	private boolean userInitiated = false;
	private GameStateInfo signInError = null;
	private AlertDialog signInPrompt = null;

	public GameHelper(Activity activity, int clientMode) {
		this.activity = activity;
		this.clientMode = clientMode;
		apiClient = new GoogleApiClient.Builder(activity, this, this).build();
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	private void debugLog(String message) {
		if (debugLog)
			Log.d(TAG, message);
	}

	public GoogleApiClient getGoogleApiClient() {
		return apiClient;
	}

	public void setListener(GameHelperListener listener) {
		this.listener = listener;
	}

	/** Called from the activity's onStart: signs in by itself unless the user signed out. */
	public void onStart(Activity activity) {
		this.activity = activity;
		if (connectOnStart && !apiClient.isConnected()) {
			debugLog("onStart: connecting (client mode " + clientMode + ")");
			apiClient.connect();
		}
	}

	public void onStop() {
		dismissSignInPrompt();
		if (apiClient.isConnected())
			apiClient.disconnect();
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if (apiClient.isConnected()) {
			if (listener != null)
				listener.onSignInSucceeded(null);
			return;
		}
		connectOnStart = true;
		userInitiated = true;
		signInError = null;
		apiClient.connect();
	}

	public void signOut() {
		connectOnStart = false;
		if (apiClient.isConnected())
			apiClient.disconnect();
	}

	public void showLeaderboards() {
		if (!isSignedIn()) {
			debugLog("showLeaderboards: not signed in");
			return;
		}
		activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(apiClient), 0);
	}

	/** Invitations come with a connection; the stand-in client never connects, so there is none. */
	public String getInvitationId() {
		return null;
	}

	/** Closes the dialog that told the user their sign-in failed, if it is showing. */
	public void dismissSignInPrompt() {
		if (signInPrompt != null) {
			signInPrompt.dismiss();
			signInPrompt = null;
		}
	}

	public boolean hasSignInError() {
		return signInError != null;
	}

	public GameStateInfo getSignInState() {
		return signInError;
	}

	/** This helper starts no sign-in screen, so no activity result is its to act on. */
	public void handleActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult: request " + requestCode + ", response " + responseCode);
	}

	public AlertDialog buildAlert(String message) {
		return new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	public AlertDialog buildAlert(String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		userInitiated = false;
		signInError = null;
		if (listener != null)
			listener.onSignInSucceeded(connectionHint);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		signInError = new GameStateInfo(result.getErrorCode());
		debugLog("sign-in failed: " + signInError);
		if (userInitiated) {
			userInitiated = false;
			dismissSignInPrompt();
			signInPrompt = buildAlert("Sign-in failed (error " + signInError.serviceErrorCode + ").");
			signInPrompt.show();
		}
		if (listener != null)
			listener.onSignInFailed();
	}
}
