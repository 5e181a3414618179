package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment.
 */
public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
