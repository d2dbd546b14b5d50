// Stand-in for Google Play games services' GameRequest (a gift or wish sent by another player).
// The stand-in never hands one out: nobody is signed in, so every request buffer is empty.
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

public interface GameRequest {
	int TYPE_GIFT = 1;

	String getRequestId();

	Player getSender();

	int getType();

	/** A copy that stays usable after its buffer is released. */
	GameRequest freeze();
}
