// Stand-in for Google Play services' Status: the outcome carried by each Result.
package com.google.android.gms.common.api;

public class Status {
	/** The stand-in's answer to every call: the client is not signed in. */
	public static final Status NOT_SIGNED_IN = new Status(4);

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccess() {
		return statusCode == 0;
	}
}
