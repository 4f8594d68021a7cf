// Stand-in for the in-app billing helper's Inventory (also named IabInventory): the owned purchases.
package com.hawk.android.googleplay.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Map<String, Purchase> owned) {
        purchases.putAll(owned);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
