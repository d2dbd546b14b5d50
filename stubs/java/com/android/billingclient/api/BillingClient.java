// Stand-in for the Play Billing library's BillingClient (com.android.billingclient:billing 1.x, served
// only from Google's repository). It has only the members BillingManager calls, under the names it
// calls them. No store is behind it: it answers UNPAID. Every purchase flow ends as cancelled by the
// user and nothing is ever bought, unless a test sets paidForTests; then a launched flow is bought,
// owned until consumed, and consumed once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

	/** Set only by tests: when true, a launched purchase flow completes as paid. Default false (unpaid). */
	public static boolean paidForTests = false;

	// response codes the stand-in answers with
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int SERVICE_DISCONNECTED = -1;
	static final int ITEM_NOT_OWNED = 8;

	private final PurchasesUpdatedListener listener;
	private boolean connected;
	private final List<Purchase> owned = new ArrayList<>();
	private int tokenCount;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/** build() */
		public BillingClient a() {
			return new BillingClient(listener);
		}
	}

	// Callbacks come on the main thread, after the call that asked for them has returned.
	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		connected = true;
		post(new Runnable() {
			public void run() {
				stateListener.onBillingSetupFinished(OK);
			}
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
		final List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus)
			details.add(new SkuDetails(sku, params.type));
		post(new Runnable() {
			public void run() {
				detailsListener.onSkuDetailsResponse(connected ? OK : SERVICE_DISCONNECTED, connected ? details : null);
			}
		});
	}

	/** Launches the purchase flow; its outcome reaches the PurchasesUpdatedListener. */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!connected)
			return SERVICE_DISCONNECTED;
		if (!paidForTests) {
			post(new Runnable() {
				public void run() {
					listener.onPurchasesUpdated(USER_CANCELED, null);
				}
			});
			return OK;
		}
		final Purchase purchase = new Purchase("token-" + (++tokenCount));
		owned.add(purchase);
		final List<Purchase> bought = new ArrayList<>();
		bought.add(purchase);
		post(new Runnable() {
			public void run() {
				listener.onPurchasesUpdated(OK, bought);
			}
		});
		return OK;
	}

	public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
		int code = connected ? ITEM_NOT_OWNED : SERVICE_DISCONNECTED;
		for (int i = 0; connected && i < owned.size(); i++) {
			if (owned.get(i).e().equals(purchaseToken)) {
				owned.remove(i);
				code = OK;
				break;
			}
		}
		final int responseCode = code;
		post(new Runnable() {
			public void run() {
				consumeListener.onConsumeResponse(responseCode, purchaseToken);
			}
		});
	}
}
