/*
 * Wraps one BillingClient for one activity and passes each store answer on to the
 * BillingUpdatesListener. The constructor builds the client with this object as its purchase
 * listener and starts connecting at once. Purchase flows and queryPurchases both end in
 * onPurchasesUpdated, so the listener gets purchases and then onPurchasesFinished the same way
 * whichever of them started it. Price queries skip the listener and answer the caller's
 * SkuDetailsResponseListener directly.
 */
package com.example.billingmodule.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects an activity to the store through the Play Billing Library and passes the store's
 * answers on to its BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives the store's answers. onPurchasesFinished follows every purchase flow and purchase
     * query, whatever its result.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        /**
         * Called after onPurchasesUpdated when the result is OK, and on its own for any other
         * result, so it marks the end of every flow or query.
         */
        void onPurchasesFinished();
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this object as the listener is what routes purchase-flow results into
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // A setup that fails is dropped here: the listener gets no call at all for it.
                if (responseCode == BillingResponse.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                }
            }
        });
    }

    /**
     * The result of a purchase flow or of queryPurchases. Only an OK result hands on purchases.
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // Any other code, such as USER_CANCELED, hands on no purchases, even when the list is
        // non-null.
        if (resultCode == BillingResponse.OK) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        }
        mBillingUpdatesListener.onPurchasesFinished();
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList,
                                     SkuDetailsResponseListener listener) {
        // itemType is a SkuType string such as SkuType.INAPP. The answer goes to the given
        // listener, not to mBillingUpdatesListener.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * The result arrives at onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        // The code returned by launchBillingFlow is discarded, so the caller learns the outcome
        // through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    /**
     * Hands the owned in-app purchases to onPurchasesUpdated.
     */
    public void queryPurchases() {
        // Only in-app items are queried, and synchronously, so the listener calls finish before
        // this method returns.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
    }

    public void consumeAsync(String purchaseToken) {
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // The library gives the code first and the token second. The listener takes them
                // the other way round.
                mBillingUpdatesListener.onConsumeFinished(token, responseCode);
            }
        });
    }

    public void destroy() {
        // Once the connection has ended, a later price query reports error -1, as
        // RenveDorNativeActivityTest checks.
        mBillingClient.endConnection();
    }
}
