/*
 * Wraps the Play Store billing service's AIDL interface for one-time in-app items: binding to it,
 * reading owned purchases and product details, opening the purchase screen, and consuming
 * purchases. startSetup must finish with the service connected before the other calls, and dispose
 * releases the binding. Inventory queries and consumes each run on a new thread and post their
 * listener to the main looper through mainHandler, while setup and purchase listeners are called
 * directly on the thread that delivers the event. Every purchase, queried or just bought, must
 * pass verifyPurchase before a Purchase is built from its JSON. Results reach listeners as
 * IabResult, whose negative codes come from this class.
 */
package org.cocos2dx.lua.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3, item type "inapp"). Queries and
 * consumes run on a thread of their own; every listener is called on the main thread. A purchase
 * is only taken when its signature verifies against the app's public key.
 */
public class IabHelper {
    /**
     * The non-negative codes are the service's own; the negative IABHELPER codes are produced by
     * this class for failures on the app's side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Posts the results of the worker threads back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the binding connects and cleared on disconnect or dispose; each call uses whatever
     * it holds at that moment.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /**
     * launchPurchaseFlow remembers these so handleActivityResult can recognise its own result. A
     * non-null listener marks a purchase flow in progress.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the caller's, so the binding is not tied to an
        // activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /** Binds the Play Store's billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes only that app's service eligible
        // for binding.
        serviceIntent.setPackage("com.android.vending");

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Android calls onServiceConnected on the main thread, so the setup listener runs
                // there too.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // A response of 0 means in-app items are supported; any other code reaches the
                    // listener as a failed IabResult.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, "In-app billing setup");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "In-app billing setup failed: " + e);
                }
                Log.d(TAG, result.toString());
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Calls made after this find no service, and queries then report billing
                // unavailable.
                service = null;
            }
        };

        // When no service resolves or bindService refuses, the listener gets code 3 before
        // startSetup returns. The connection is dropped so that dispose will not try to unbind it.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "No billing service on this device"));
        }
    }

    public void dispose() {
        // Unbinds only if a binding was made. Clearing purchaseListener makes any later
        // handleActivityResult return false.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /** Reads the owned purchases and, when querySkuDetails is set, the details of the given SKUs. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inventory is delivered even on failure, holding whatever was added before
                // the failing step.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    // SKU details are requested only after the purchases query has succeeded.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, skus);
                    }
                    result = new IabResult(response, "Inventory query");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory query failed: " + e);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Inventory query failed: " + e);
                }

                final IabResult finalResult = result;
                // The listener runs on the main thread, after the worker has finished filling the
                // inventory.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // Before setup connects, or after a disconnect, reports billing unavailable instead of
        // calling the service.
        if (service == null) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        String continuationToken = null;
        // Pages through the owned purchases: each reply may carry a continuation token for the
        // next page, and a null or empty token ends the loop.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }

            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists pair up by index. One bad signature ends the whole
            // query with IABHELPER_VERIFICATION_FAILED, and the purchases added before it stay in
            // the inventory.
            for (int i = 0; i < purchases.size(); i++) {
                if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
                    return IABHELPER_VERIFICATION_FAILED;
                }
                inventory.addPurchase(new Purchase(purchases.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());

        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copies the SKUs into an ArrayList, the type that putStringArrayList takes.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);

        int response = details.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Details are added only when the response is 0; otherwise the inventory gets none and
            // the code is passed on.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    /**
     * Opens the Play Store's purchase screen for the SKU. The screen answers through the activity's
     * onActivityResult, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        try {
            // The AIDL call runs synchronously on the calling thread.
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntent.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "No buy intent for " + sku), null);
                return;
            }

            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so a result that arrives for this request code
            // finds its listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener keeps a flow that never started from answering a later
            // activity result.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString()), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()), null);
        }
    }

    /** Ends a purchase flow. Returns false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives with no flow pending (after
        // dispose or after the flow was handled), is left for the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }

        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the same flow is never finished twice.
        purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as success, leaving the decision to the checks
        // below.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // The checks run in order. A cancelled screen counts as user cancellation whatever the
        // data says. Next, a result code other than OK, or missing data, counts as unknown. Then
        // come the service's own code and the signature, and only after all of these is the JSON
        // parsed.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed");
        } else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed");
        } else {
            try {
                // Only a successful result passes a purchase to the listener; every failure passes
                // null.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
            }
        }

        Log.d(TAG, result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // A null purchase, or an empty token, which Purchase gives when its JSON has no
                // purchaseToken, fails without calling the service.
                if (purchase == null || purchase.getToken().isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token to consume");
                } else {
                    try {
                        // The service's response code becomes the result.
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                        result = new IabResult(response, "Consume of " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed: " + e);
                    }
                }

                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Checks the purchase's SHA1withRSA signature against the Base64, X.509 public key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Missing data or a missing signature counts as unverified.
        if (purchaseData == null || signature == null) {
            return false;
        }

        try {
            // The key is decoded from base64PublicKey again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            // The signature covers the exact UTF-8 bytes of the purchase JSON, checked before any
            // parsing.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
