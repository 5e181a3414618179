package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 1.x, which no registry here serves: a store with no
 * network that takes no payment.
 */
public class BillingFlowParams {
	private String mSku;
	private String mSkuType;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams mParams = new BillingFlowParams();

		public Builder setSku(String sku) {
			mParams.mSku = sku;
			return this;
		}

		public Builder setType(String type) {
			mParams.mSkuType = type;
			return this;
		}

		public BillingFlowParams build() {
			return mParams;
		}
	}
}
