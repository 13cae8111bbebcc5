/*
 * Parses a purchase JSON string once, in the constructor, into final fields.
 */
package org.cocos2dx.lua.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the purchase JSON that the billing service returns. */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        // productId is required, and the constructor throws JSONException without it. The other
        // fields become empty strings when absent, which consumeAsync treats as having no token.
        sku = purchase.getString("productId");
        orderId = purchase.optString("orderId");
        developerPayload = purchase.optString("developerPayload");
        token = purchase.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The token that consuming the purchase needs. */
    public String getToken() {
        return token;
    }
}
