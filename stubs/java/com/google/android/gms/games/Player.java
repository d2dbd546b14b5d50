// Stand-in for Google Play games services' Player: the sender of a GameRequest.
package com.google.android.gms.games;

public interface Player {
	String getDisplayName();
}
