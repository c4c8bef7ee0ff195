/*
 * Stand-in for Google Play in-app billing, which is not served: the inventory of an unpaid user.
 */
package com.peltera.shuffleemup.billing;

/**
 * The user's purchases: there are none.
 */
public class Inventory {

	/**
	 * @return false: nothing has been bought
	 */
	public boolean hasPurchase(String sku) {
		return false;
	}
}
