// Stand-in for Google Play games services' Achievements API. Nobody is ever signed in, so an unlock
// goes nowhere, and the intent names a screen that no stand-in provides.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {

	public void unlock(GoogleApiClient apiClient, String achievementId) {
	}

	public Intent getAchievementsIntent(GoogleApiClient apiClient) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
}
