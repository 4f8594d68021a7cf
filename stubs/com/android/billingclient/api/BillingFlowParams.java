// Stand-in for Play Billing's BillingFlowParams: what to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;
    private String accountId;
    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * skuType and accountId are stored but, unlike Play Billing's class, have no getters.
     */
    public String getSku() {
        return skuDetails != null ? skuDetails.getSku() : sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
