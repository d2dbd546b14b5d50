// Stand-in for the Play Billing library's Purchase, with the member BillingManager calls under the
// name it calls it (e() is the purchase token).
package com.android.billingclient.api;

public class Purchase {
	private final String token;

	Purchase(String token) {
		this.token = token;
	}

	/** The purchase token that consumeAsync takes. */
	public String e() {
		return token;
	}
}
