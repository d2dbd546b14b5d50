// Stand-in for the Play Billing library's BillingClientStateListener (1.x shape), as BillingManager uses it.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int billingResponseCode);

	void onBillingServiceDisconnected();
}
