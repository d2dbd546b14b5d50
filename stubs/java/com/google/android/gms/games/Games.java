// Stand-in for Google Play games services' Games entry point: the Requests, Leaderboards and
// Achievements API objects BaseGameActivity calls. Nobody is ever signed in (see GoogleApiClient).
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.Requests;

public final class Games {
	public static final Requests Requests = new Requests();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();

	private Games() {
	}
}
