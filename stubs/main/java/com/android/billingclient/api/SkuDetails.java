package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment.
 */
public class SkuDetails {
	private final JSONObject mParsedJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mParsedJson = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return mParsedJson.optString("productId");
	}

	public String getPrice() {
		return mParsedJson.optString("price");
	}
}
