package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment. It connects at once and answers on the main thread. It has no
 * products and no purchases unless a test's own call adds some; a purchase flow ends with no
 * purchase.
 */
public class BillingClient {
	public @interface SkuType {
		String INAPP = "inapp";
	}

	public @interface BillingResponse {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_NOT_OWNED = 8;
	}

	public static class Builder {
		private PurchasesUpdatedListener mListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(mListener);
		}
	}

	private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
	private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

	/** For tests only: the store offers this product. */
	public static void addProduct(SkuDetails product) {
		sProducts.put(product.getSku(), product);
	}

	/** For tests only: the user owns this purchase. */
	public static void addPurchase(Purchase purchase) {
		sPurchases.put(purchase.getPurchaseToken(), purchase);
	}

	private final PurchasesUpdatedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mReady = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener listener) {
		mReady = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(BillingResponse.OK);
			}
		});
	}

	public void endConnection() {
		mReady = false;
	}

	private int status() {
		return mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> found = new ArrayList<>();
		if (mReady) {
			for (String sku : params.getSkusList()) {
				if (sProducts.containsKey(sku)) {
					found.add(sProducts.get(sku));
				}
			}
		}
		final int status = status();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(status, found);
			}
		});
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		final int status = status();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onPurchasesUpdated(status == BillingResponse.OK ? BillingResponse.USER_CANCELED : status, null);
			}
		});
		return status;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(status(), mReady ? new ArrayList<>(sPurchases.values()) : null);
	}

	public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
		final int status = !mReady ? BillingResponse.SERVICE_DISCONNECTED
				: sPurchases.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(status, purchaseToken);
			}
		});
	}
}
