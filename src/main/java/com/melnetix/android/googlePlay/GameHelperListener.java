package com.melnetix.android.googlePlay;

import android.os.Bundle;

/**
 * Receives the outcome of a GameHelper sign-in.
 */
public interface GameHelperListener {

	/** The sign-in succeeded; connectionHint is what the connection brought along, or null. */
	void onSignInSucceeded(Bundle connectionHint);

	/** The sign-in failed; GameHelper.getSignInState() tells why. */
	void onSignInFailed();
}
