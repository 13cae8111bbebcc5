/*
 * Drives the game's in-app purchase calls on AppActivity against the billing stub that PlayStore
 * installs, under Robolectric. Most tests launch the activity, install the store, run SetupIap and
 * SyncIapProducts through the private helpers, then read the status getters. The assertions show
 * status 1 while an operation runs, 2 after success, 3 after a cancel and -1 after a failure. Game
 * supplies launching, idling and the captured log lines. The last test goes below AppActivity to
 * IabHelper, to check signature verification with real RSA keys.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Purchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String PURCHASE = "{\"productId\":\"coins_small\",\"orderId\":\"order-1\","
            + "\"developerPayload\":\"player-7\",\"purchaseToken\":\"token-1\"}";

    /**
     * Set by syncProducts and the first test. Tests that touch products_ or call onActivityResult
     * need it set first.
     */
    private AppActivity activity;

    @Test
    public void setupFindsThePlayStoreOrReportsAnError() throws Exception {
        // No store is installed yet, so setup with the key fails and the status ends at -1 once
        // the pending work has run.
        activity = Game.launch();
        AppActivity.SetupIap("key");
        Game.idle();
        assertEquals(-1, AppActivity.GetSetupIapStatus());

        // Same activity, now with the store installed: the second setup reaches 2.
        setUpWithPlayStore();
        assertEquals(2, AppActivity.GetSetupIapStatus());
    }

    @Test
    public void productsComeFromTheStoreCatalogue() throws Exception {
        Game.launch();
        // An unknown or not yet synced product still gives a map, with an empty title rather than
        // null.
        assertEquals("", AppActivity.GetIapProduct("coins_small").get("title"));
        setUpWithPlayStore();

        // no_such_item is not in the catalogue, so only two products come back, as the size check
        // below shows.
        AppActivity.SyncIapProducts(Arrays.asList("coins_small", "coins_large", "no_such_item"));
        // The sync runs in the background: right after the call the status is 1, and it only
        // leaves 1 once the store has answered.
        assertEquals(1, AppActivity.GetSyncIapProductsStatus());
        waitForStatus(new Callable<Integer>() {
            public Integer call() {
                return AppActivity.GetSyncIapProductsStatus();
            }
        });

        assertEquals(2, AppActivity.GetSyncIapProductsStatus());
        List<Map<String, String>> products = AppActivity.GetIapProducts();
        assertEquals(2, products.size());
        Map<String, String> small = AppActivity.GetIapProduct("coins_small");
        assertEquals("Small coin pack", small.get("title"));
        assertEquals("100 coins", small.get("description"));
        assertEquals("0,99 \u20ac", small.get("price"));
        assertEquals("EUR", small.get("currency"));
        // price_amount_micros 990000 from the catalogue comes back as the string "990000", next to
        // the display price and currency code.
        assertEquals("990000", small.get("priceInMicros"));
        // The stub reports no purchases, so nothing synced is owned.
        assertEquals("false", small.get("owned"));
    }

    @Test
    public void purchaseRunsUntilCancelledOrRefusedForItsSignature() throws Exception {
        syncProducts();

        AppActivity.PurchaseIapProduct("coins_small", "player-7");
        assertEquals(1, AppActivity.GetPurchaseIapProductStatus());
        // The purchase screen is started for a result from the stub's buy intent, which carries
        // the SKU as an extra.
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InAppBillingService.PURCHASE_ACTION, purchaseScreen.getAction());
        assertEquals("coins_small", purchaseScreen.getStringExtra("sku"));
        // Request code 3333 is the one the activity hands to the purchase flow; a cancel there
        // sets status 3.
        activity.onActivityResult(3333, Activity.RESULT_CANCELED, null);
        assertEquals(3, AppActivity.GetPurchaseIapProductStatus());

        AppActivity.PurchaseIapProduct("coins_small", "player-7");
        // A successful response whose signature cannot verify against the key given to SetupIap is
        // refused. The status becomes -1, and the product is not marked owned.
        activity.onActivityResult(3333, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertEquals(-1, AppActivity.GetPurchaseIapProductStatus());
        assertEquals("false", AppActivity.GetIapProduct("coins_small").get("owned"));
    }

    @Test
    public void consumeOfALocallyOwnedProductIsRefusedByTheStore() throws Exception {
        syncProducts();
        // Marks the product owned in the activity's own list only; the store itself still knows no
        // purchase.
        activity.products_.addPurchase(new Purchase(PURCHASE));

        // The consume reaches the store with the purchase token from PURCHASE (token-1). The stub
        // refuses it as not owned, which leaves status -1 and a log line naming the token.
        AppActivity.ConsumeIapProduct("coins_small");
        waitForStatus(new Callable<Integer>() {
            public Integer call() {
                return AppActivity.GetConsumeIapProductStatus();
            }
        });

        assertEquals(-1, AppActivity.GetConsumeIapProductStatus());
        assertTrue(Game.log("PlayStoreBilling").contains("consumePurchase token-1: not owned"));
    }

    @Test
    public void consumeWithoutAPurchaseFails() throws Exception {
        syncProducts();

        // coins_large was never bought, so the consume fails at -1 without any call to the store.
        // The log check below proves no consumePurchase line was written.
        AppActivity.ConsumeIapProduct("coins_large");
        waitForStatus(new Callable<Integer>() {
            public Integer call() {
                return AppActivity.GetConsumeIapProductStatus();
            }
        });

        assertEquals(-1, AppActivity.GetConsumeIapProductStatus());
        assertFalse(Game.log("PlayStoreBilling").toString().contains("consumePurchase"));
    }

    @Test
    public void removedPurchaseIsNoLongerOwned() throws Exception {
        syncProducts();
        activity.products_.addPurchase(new Purchase(PURCHASE));
        assertEquals("true", AppActivity.GetIapProduct("coins_small").get("owned"));
        // The payload is the developerPayload field of the added purchase JSON.
        assertEquals("player-7", AppActivity.GetIapProduct("coins_small").get("payload"));

        // Removes the purchase from the local list only; no store call is involved.
        AppActivity.RemoveIapProductPurchase("coins_small");

        assertEquals("false", AppActivity.GetIapProduct("coins_small").get("owned"));
    }

    @Test
    public void statusSettersSetEachStatus() {
        Game.launch();

        // Covers every status value the other tests see, from -1 to 3, for each of the four
        // setters.
        for (int status = -1; status <= 3; status++) {
            AppActivity.SetSetupIapStatus(status);
            AppActivity.SetSyncIapProductsStatus(status);
            AppActivity.SetPurchaseIapProductStatus(status);
            AppActivity.SetConsumeIapProductStatus(status);

            assertEquals(status, AppActivity.GetSetupIapStatus());
            assertEquals(status, AppActivity.GetSyncIapProductsStatus());
            assertEquals(status, AppActivity.GetPurchaseIapProductStatus());
            assertEquals(status, AppActivity.GetConsumeIapProductStatus());
        }
    }

    @Test
    public void resultsForOtherRequestsAreLeftToTheActivity() throws Exception {
        syncProducts();
        AppActivity.PurchaseIapProduct("coins_small", "player-7");

        // Request code 42 is not the purchase one, so the activity logs it itself: "42 -1", since
        // Activity.RESULT_OK is -1. The purchase stays at status 1.
        activity.onActivityResult(42, Activity.RESULT_OK, null);

        assertTrue(Game.log("cocos2dlua").contains("activity result 42 -1"));
        assertEquals(1, AppActivity.GetPurchaseIapProductStatus());
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The app's key pair; its public half is what IabHelper is given below.
        KeyPair appKey = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        // Signs with the private half of a second, freshly made pair. The signature is well formed
        // but belongs to a different key than the one IabHelper checks against.
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 text on one line, matching how the public key is encoded below.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        AppActivity game = Game.launch();
        PlayStore.install(RuntimeEnvironment.getApplication());
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
        // One-element arrays let the anonymous listeners hand their results back to the test.
        final IabResult[] results = new IabResult[2];
        final Purchase[] purchases = new Purchase[1];
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                results[0] = result;
            }
        });
        // Setup finishes only after the bind to the installed service has been processed, so
        // idling must come before the check.
        Game.idle();
        assertTrue(results[0].isSuccess());

        // Request code 7 with an empty payload; the same code is passed to handleActivityResult so
        // the helper claims that result.
        helper.launchPurchaseFlow(game, "coins_small", 7, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                results[1] = result;
                purchases[0] = purchase;
            }
        }, "");
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", signature)));

        // The data parses, but verification against appKey fails: the listener gets
        // IABHELPER_VERIFICATION_FAILED and no purchase.
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results[1].getResponse());
        assertNull(purchases[0]);
    }

    /**
     * Install, then SetupIap: status is 1 straight away and reaches its end state only after
     * idling. Callers expect 2 at that point.
     */
    private void setUpWithPlayStore() throws Exception {
        PlayStore.install(RuntimeEnvironment.getApplication());
        AppActivity.SetupIap("key");
        assertEquals(1, AppActivity.GetSetupIapStatus());
        Game.idle();
    }

    private void syncProducts() throws Exception {
        // A fresh activity for each test, kept in the field for the tests that need it.
        activity = Game.launch();
        setUpWithPlayStore();
        AppActivity.SyncIapProducts(Arrays.asList("coins_small", "coins_large"));
        waitForStatus(new Callable<Integer>() {
            public Integer call() {
                return AppActivity.GetSyncIapProductsStatus();
            }
        });
    }

    /** Waits until the status has left IAP_RUNNING. */
    private static void waitForStatus(final Callable<Integer> status) throws Exception {
        Game.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Any value but 1 ends the wait, so a failure at -1 ends it just as success at 2
                // does.
                return status.call() != 1;
            }
        });
    }
}
