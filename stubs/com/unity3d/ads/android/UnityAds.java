/* Stand-in for the Unity Ads SDK's UnityAds: pointing it at an activity only logs. */
package com.unity3d.ads.android;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
    public static void changeActivity(Activity activity) {
        Log.i("UnityAds", "changeActivity " + activity.getClass().getSimpleName());
    }
}
