// Stand-in for the Play Billing library's BillingFlowParams, with the builder members BillingManager
// calls under the names it calls them (i() = newBuilder, b(type), a(sku), a() = build). The stand-in
// has no catalogue and sells nothing for real, so it keeps neither the product nor its type.
package com.android.billingclient.api;

public class BillingFlowParams {

	private BillingFlowParams() {
	}

	/** newBuilder() */
	public static Builder i() {
		return new Builder();
	}

	public static class Builder {

		/** Sets the product type. */
		public Builder b(String type) {
			return this;
		}

		/** Sets the product id. */
		public Builder a(String sku) {
			return this;
		}

		/** build() */
		public BillingFlowParams a() {
			return new BillingFlowParams();
		}
	}
}
