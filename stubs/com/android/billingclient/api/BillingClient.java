// Stand-in for Play Billing's BillingClient (1.x API): an in-process store that answers unpaid; only a
// purchase set by a test's own call (setTestPurchase) is sold.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    // Test purchases belong to one app run.
    private static Application testOwner;
    private static final Map<String, Purchase> testPurchases = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and build does not check that a listener was set, unlike Play
     * Billing, whose build throws on a missing listener.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    // The store is in-process, so the connection is made at once.
    public void startConnection(BillingClientStateListener stateListener) {
        // The connection always succeeds here and is never lost, so onBillingServiceDisconnected
        // is never called, unlike Play Billing, which binds to the Play Store asynchronously.
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    // The store has no product catalogue.
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<>()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.SERVICE_DISCONNECTED, null));
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = testPurchases().get(params.getSku());
        }
        if (purchase != null) {
            List<Purchase> purchases = new ArrayList<>(Collections.singletonList(purchase));
            mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, purchases));
        } else {
            // No purchase screen is shown and the activity is ignored; unlike Play Billing, an sku
            // without a test purchase answers USER_CANCELED.
            mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        }
        return BillingResponse.OK;
    }

    private static Map<String, Purchase> testPurchases() {
        Application app = ActivityThread.currentApplication();
        if (app != testOwner) {
            testOwner = app;
            testPurchases.clear();
        }
        return testPurchases;
    }

    /** Test hook: the billing flow for this sku sells the returned purchase (new order id, token, time). */
    public static synchronized Purchase setTestPurchase(String sku) {
        Random random = new Random();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString(), "");
            testPurchases().put(sku, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
