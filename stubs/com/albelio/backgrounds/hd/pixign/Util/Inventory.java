// Stand-in for the Google Play In-app Billing sample's Inventory (TrivialDrive util, not served
// as a package): the purchases the IabHelper stand-in reports as owned.
package com.albelio.backgrounds.hd.pixign.Util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
