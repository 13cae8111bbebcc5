/* Stand-in for the Facebook SDK's FacebookSdk: initialising it only logs. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // Only logs, unlike the real SDK, which sets itself up here.
        Log.i("FacebookSdk", "sdkInitialize " + applicationContext.getPackageName());
    }
}
