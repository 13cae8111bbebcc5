/*
 * Parses one product-details JSON string once, in the constructor, into final string fields.
 */
package org.cocos2dx.lua.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the JSON that the billing service returns. */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String currencyCode;
    private final String priceInMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        // Only productId is required, so JSONException is thrown without it. A missing title,
        // price or other field reads as an empty string.
        sku = details.getString("productId");
        title = details.optString("title");
        description = details.optString("description");
        price = details.optString("price");
        currencyCode = details.optString("price_currency_code");
        // The micro-unit amount is kept as text and not parsed into a number.
        priceInMicros = details.optString("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    /** The price's currency code, such as EUR. */
    public String getLocale() {
        return currencyCode;
    }

    public String getPriceInMicros() {
        return priceInMicros;
    }
}
