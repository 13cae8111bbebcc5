/*
 * Stand-in for the Play Store's in-app billing service. It answers unpaid: billing is supported,
 * nothing is owned, details come from the product catalogue it is given, a known SKU gets a buy
 * intent for the purchase screen and every consume is refused as not owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "PlayStoreBilling";

    private final Context context;
    private final Map<String, String> catalogue = new HashMap<String, String>();

    /** Each catalogue entry is a product's details JSON, its SKU under productId. */
    public InAppBillingService(Context context, String... catalogue) throws JSONException {
        this.context = context;
        for (String details : catalogue) {
            this.catalogue.put(new JSONObject(details).getString("productId"), details);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        // Always OK whatever the API version and type, unlike the Play Store, which reports an
        // unsupported version or type with a non-zero code.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Log.i(TAG, "getSkuDetails " + details.size() + " of " + skusBundle.getStringArrayList("ITEM_ID_LIST"));

        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Log.i(TAG, "getBuyIntent " + sku);
        if (!catalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }

        Intent purchaseScreen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Log.i(TAG, "getPurchases: none owned");
        // Always returns empty lists, ignoring the continuation token, whereas the Play Store
        // lists the purchases the user owns.
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i(TAG, "consumePurchase " + purchaseToken + ": not owned");
        // Every consume is refused as not owned, whatever the token, whereas the Play Store
        // consumes a purchase the user owns.
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
