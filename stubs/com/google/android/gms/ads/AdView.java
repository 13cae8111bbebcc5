/*
 * Stand-in for Google Mobile Ads' banner AdView: a plain view that logs what it is asked to do.
 * No ad is fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Only logs; the real view fetches and shows an ad, then notifies its listener.
        Log.i(TAG, "loadAd " + adUnitId + " " + adSize + " " + request);
    }

    public void pause() {
        Log.i(TAG, "pause " + adUnitId);
    }

    public void resume() {
        Log.i(TAG, "resume " + adUnitId);
    }

    public void destroy() {
        Log.i(TAG, "destroy " + adUnitId);
    }
}
