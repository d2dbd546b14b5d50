// Stand-in for Google Play services' GoogleApiClient. Sign-in is not rebuilt: the client never
// connects. connect() reports a failed connection to the OnConnectionFailedListener, and
// isConnected() is always false, so nobody is ever signed in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.failedListener = failedListener;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failedListener);
		}
	}

	private final OnConnectionFailedListener failedListener;

	private GoogleApiClient(OnConnectionFailedListener failedListener) {
		this.failedListener = failedListener;
	}

	public void connect() {
		if (failedListener != null)
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
	}

	public void disconnect() {
	}

	public boolean isConnected() {
		return false;
	}
}
