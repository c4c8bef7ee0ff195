/*
 * Stand-in for Google Play in-app billing, which is not served: it answers unpaid. No inventory
 * holds a purchase and every purchase flow ends in failure.
 */
package com.peltera.shuffleemup.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * Billing helper with no billing service behind it.
 */
public class IabHelper {

	/** The billing response code for "billing is not available". */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * No purchase can be made: the listener is told at once that the purchase failed.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing is not available; " + sku + " cannot be bought"), null);
	}

	/**
	 * @return false: no purchase flow starts an activity, so no activity result is billing's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Nothing is bound, so nothing is released.
	 */
	public void dispose() {
	}
}
