// Stand-in for the Play Billing library's PurchasesUpdatedListener (1.x shape), as BillingManager uses it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
