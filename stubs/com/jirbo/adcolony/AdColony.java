/* Stand-in for the AdColony SDK's AdColony: configuring, resuming and pausing it only log. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class AdColony {
    private static final String TAG = "AdColony";

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        Log.i(TAG, "configure " + clientOptions + " " + appId + " " + Arrays.toString(zoneIds));
    }

    public static void resume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void pause() {
        Log.i(TAG, "pause");
    }
}
