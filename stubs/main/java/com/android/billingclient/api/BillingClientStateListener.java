package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment.
 */
public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);
}
