/*
 * Stand-in for Google Analytics' Tracker. Nothing is sent anywhere: each hit is logged under the
 * tag GATracker with the tracking id, the screen name set and the hit's fields.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String TAG = "GATracker";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, trackingId + " advertising id collection " + enabled);
    }

    /**
     * Only logged here, while the real tracker installs an uncaught-exception handler that reports
     * crashes when this is enabled.
     */
    public void enableExceptionReporting(boolean enabled) {
        Log.i(TAG, trackingId + " exception reporting " + enabled);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " screen=" + screenName + " " + new TreeMap<String, String>(hit));
    }
}
