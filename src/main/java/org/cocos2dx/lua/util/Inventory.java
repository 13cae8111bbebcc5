/*
 * Keeps two maps keyed by SKU, filled by IabHelper during a query: one of product details and one
 * of owned purchases. Adding an entry whose SKU is already present replaces the old one, and
 * erasePurchase lets callers remove a purchase.
 */
package org.cocos2dx.lua.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The products' details and the owned purchases that an inventory query found, by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The SKUs that have details. */
    public List<String> getAllSkus() {
        // Lists only SKUs that have details, as a fresh copy; an owned purchase without details is
        // not included.
        return new ArrayList<String>(skuDetails.keySet());
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
