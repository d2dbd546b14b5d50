// Stand-in for Google Play services' ResultCallback, as BaseGameActivity uses it.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
