// Stand-in for the in-app billing helper's SkuDetails: a product as the store describes it in JSON.
package com.hawk.android.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String itemType;
    private final String sku;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return itemType;
    }
}
