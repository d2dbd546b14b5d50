// Stand-in for the Play Billing library's ConsumeResponseListener (1.x shape), as BillingManager uses it.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
