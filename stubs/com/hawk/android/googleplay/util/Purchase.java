// Stand-in for the in-app billing helper's Purchase (also named IabPurchase and billing.Purchase).
package com.hawk.android.googleplay.util;

public class Purchase {
    private final String productId;
    private final String orderId;
    private final long purchaseTime;

    Purchase(String productId, String orderId, long purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
