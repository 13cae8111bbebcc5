/* Stand-in for the Facebook SDK's AppEventsLogger: an app activation only logs. */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        // Only logs, whereas the real logger records an activation event.
        Log.i("AppEventsLogger", "activateApp " + context.getClass().getSimpleName());
    }
}
