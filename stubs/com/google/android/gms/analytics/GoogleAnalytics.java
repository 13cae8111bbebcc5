/* Stand-in for Google Analytics' GoogleAnalytics: one instance a process, making trackers. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored in this stub.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(Tracker.TAG, "newTracker " + trackingId);
        return new Tracker(trackingId);
    }
}
