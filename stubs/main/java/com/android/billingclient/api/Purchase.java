/*
 * Holds a purchase's JSON text and signature, and reads the product id and purchase token from the
 * parsed JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mParsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mParsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mParsedJson.optString("productId");
	}

	public String getPurchaseToken() {
		return mParsedJson.optString("purchaseToken");
	}

	public static class PurchasesResult {
		private final int mResponseCode;
		private final List<Purchase> mPurchaseList;

		PurchasesResult(int responseCode, List<Purchase> purchasesList) {
			mResponseCode = responseCode;
			mPurchaseList = purchasesList;
		}

		public int getResponseCode() {
			return mResponseCode;
		}

		public List<Purchase> getPurchasesList() {
			return mPurchaseList;
		}
	}
}
