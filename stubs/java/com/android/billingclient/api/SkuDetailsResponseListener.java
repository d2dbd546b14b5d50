// Stand-in for the Play Billing library's SkuDetailsResponseListener (1.x shape), as BillingManager uses it.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
