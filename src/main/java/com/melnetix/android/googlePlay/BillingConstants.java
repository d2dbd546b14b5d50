/*
 * String constants for in-app billing: keys for intent extras, three actions under this app's own
 * package, and three actions in the platform billing service's namespace.
 */
package com.melnetix.android.googlePlay;

public class BillingConstants {

	// Intent Extra Field
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";
	public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
	public static final String EXTRA_SIGNATURE = "inapp_signature";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_RESPONSE_CODE = "response_code";

	// Actions
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.melnetix.nakedking2free.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.melnetix.nakedking2free.GET_PURCHASE_INFORMATION";
	public static final String ACTION_RESTORE_TRANSACTIONS = "com.melnetix.nakedking2free.RESTORE_TRANSACTIONS";

	// Billing Constants
	public static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_BILLING_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
}
