// Stand-in for Google Play games services' Requests API (gifts and wishes between players).
// Nobody is ever signed in, so loads answer NOT_SIGNED_IN with empty buffers and accepts fail.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class Requests {

	public interface LoadRequestsResult extends Result {
		GameRequestBuffer getRequests(int requestType);
	}

	public interface UpdateRequestsResult extends Result {
	}

	public PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient apiClient, List<String> requestIds) {
		return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult() {
			public Status getStatus() {
				return Status.NOT_SIGNED_IN;
			}
		});
	}

	public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient apiClient, int requestDirection, int types, int sortOrder) {
		return new PendingResult<LoadRequestsResult>(new LoadRequestsResult() {
			public Status getStatus() {
				return Status.NOT_SIGNED_IN;
			}

			public GameRequestBuffer getRequests(int requestType) {
				return new GameRequestBuffer();
			}
		});
	}

	/** The intent of the screen that sends a request; no such screen stands behind the stand-in. */
	public Intent getSendIntent(GoogleApiClient apiClient, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description) {
		return new Intent("com.google.android.gms.games.SHOW_SEND_REQUEST").putExtra("type", type).putExtra("description", description);
	}
}
