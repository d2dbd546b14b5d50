// Stand-in for Google Play games services' Leaderboards API. Nobody is ever signed in, so a
// submitted score goes nowhere, and the intents name screens that no stand-in provides.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {

	public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
	}

	public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
	}
}
