/*
 * Makes the billing stub reachable through an ordinary service bind in a Robolectric test. install
 * registers a component in the com.android.vending package with an intent filter for the billing
 * bind action. It then tells the shadow application to hand a new InAppBillingService, built from
 * CATALOGUE, to any bindService call whose intent matches. Call it before the code under test
 * binds for billing, as the tests do before SetupIap.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

/** Installs the Play Store's billing stand-in on the Robolectric device, as Android would. */
final class PlayStore {
    /**
     * Product details JSON, one string per SKU. The service indexes them by productId, so
     * coins_small and coins_large are the only SKUs it knows; getSkuDetails drops any other SKU,
     * and getBuyIntent refuses it.
     */
    static final String[] CATALOGUE = {
        "{\"productId\":\"coins_small\",\"type\":\"inapp\",\"title\":\"Small coin pack\","
                + "\"description\":\"100 coins\",\"price\":\"0,99 \u20ac\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}",
        "{\"productId\":\"coins_large\",\"type\":\"inapp\",\"title\":\"Large coin pack\","
                + "\"description\":\"1000 coins\",\"price\":\"4,99 \u20ac\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\"}",
    };

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private PlayStore() {
    }

    static void install(Application application) throws JSONException {
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        // The component has to be known to the package manager before a filter can be added for
        // it; addServiceIfNotPresent leaves an earlier registration in place when several tests
        // install in turn.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));

        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        // Binds whose intent carries this action and package get the given service. Each install
        // builds a fresh service, so every test starts with its own instance over the same
        // catalogue.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                new InAppBillingService(application, CATALOGUE));
    }
}
