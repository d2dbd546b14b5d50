package com.melnetix.android.googlePlay;

/**
 * Why the last sign-in failed: the error code of the failed connection.
 */
public class GameStateInfo {

	public final int serviceErrorCode;

	public GameStateInfo(int serviceErrorCode) {
		this.serviceErrorCode = serviceErrorCode;
	}

	@Override
	public String toString() {
		return "GameStateInfo(serviceErrorCode:" + serviceErrorCode + ")";
	}
}
