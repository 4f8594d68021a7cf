// Stand-in for the in-app billing helper's IabHelper: an in-process store that answers unpaid. Setup
// succeeds; the inventory and the purchase flow hold only purchases set by a test's own call
// (setTestPurchase).
package com.hawk.android.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static IabHelper instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> owned = new HashMap<>();
    private volatile boolean setupDone;
    // The purchase flow waiting for its activity result
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    private IabHelper(Context context) {
        this.context = context;
    }

    public static synchronized IabHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new IabHelper(app);
        }
        return instance;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Unlike the real helper, which binds the billing service, can fail, and throws if set up
     * twice, this may be called any number of times.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> {
            setupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        // querySkuDetails and moreSkus are ignored, so no SKU details are fetched as the real
        // helper does.
        mainHandler.post(() -> {
            Inventory inventory;
            synchronized (this) {
                inventory = new Inventory(owned);
            }
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    // Opens the store's purchase screen; its result comes back through handleActivityResult.
    public synchronized void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                                OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE)
                .putExtra("sku", sku)
                .putExtra("type", itemType)
                .putExtra("developerPayload", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener;
        Purchase purchase;
        synchronized (this) {
            if (purchaseListener == null || requestCode != purchaseRequestCode) {
                return false;
            }
            listener = purchaseListener;
            purchaseListener = null;
            // The result Intent is ignored: no purchase data or signature is read or verified.
            purchase = resultCode == Activity.RESULT_OK ? owned.get(purchaseSku) : null;
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                    "IAB returned null purchaseData or dataSignature"), null);
        } else {
            // Every non-OK result code counts as a cancel; the real helper reports codes other
            // than RESULT_CANCELED as an unknown purchase response.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    /** Test hook: the store account owns this sku; returns the purchase (new order id, current time). */
    public synchronized Purchase setTestPurchase(String sku) {
        Random random = new Random();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        Purchase purchase = new Purchase(sku, orderId, System.currentTimeMillis());
        owned.put(sku, purchase);
        return purchase;
    }
}
