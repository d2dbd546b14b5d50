// Stand-in for the Play Billing library's SkuDetails, with the two getters BillingManager logs.
// No store catalogue is behind the stand-in, so it knows only the product id and its type.
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;
	private final String type;

	SkuDetails(String sku, String type) {
		this.sku = sku;
		this.type = type;
	}

	/** The product id. */
	public String f() {
		return sku;
	}

	/** The product type ("inapp"). */
	public String c() {
		return type;
	}
}
