package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment.
 */
public class SkuDetailsParams {
	private List<String> mSkusList;
	private String mSkuType;

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<String> getSkusList() {
		return mSkusList;
	}

	public static class Builder {
		private final SkuDetailsParams mParams = new SkuDetailsParams();

		public Builder setSkusList(List<String> skusList) {
			mParams.mSkusList = skusList;
			return this;
		}

		public Builder setType(String type) {
			mParams.mSkuType = type;
			return this;
		}

		public SkuDetailsParams build() {
			return mParams;
		}
	}
}
