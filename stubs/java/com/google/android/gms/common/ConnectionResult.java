// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
	/** No Google Play services stand behind the stand-in client. */
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
