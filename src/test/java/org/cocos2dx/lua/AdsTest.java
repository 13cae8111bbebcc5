/*
 * Robolectric tests of AppActivity's static ad calls, made the way the native side would make them
 * and checked through the view tree and the InterstitialAd log tag. Each test launches the
 * activity through Game, which also runs its posted work, and setNetwork controls whether loads
 * can succeed. Show calls are repeated to check that a view is added only once, and the one-shot
 * flags are read twice to check that reading resets them.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.IndiumGames.JamRun.R;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void bannerIsShownOnceAndHidden() {
        AppActivity activity = Game.launch();

        // The second call must not add a second banner.
        AppActivity.ShowAdBanner();
        AppActivity.ShowAdBanner();
        List<AdView> banners = Game.viewsOf(activity, AdView.class);
        assertEquals(1, banners.size());
        assertTrue(banners.get(0).getParent() instanceof RelativeLayout);

        AppActivity.HideAdBanner();
        assertEquals(0, Game.viewsOf(activity, AdView.class).size());
    }

    @Test
    public void loadingIndicatorRotatesOnTopUntilHidden() {
        AppActivity activity = Game.launch();

        AppActivity.ShowNativeAdLoading(false);
        AppActivity.ShowNativeAdLoading(false);
        List<ImageView> indicators = Game.viewsOf(activity, ImageView.class);
        assertEquals(1, indicators.size());
        ImageView indicator = indicators.get(0);
        // The drawable's resource id shows that the load_indicator image is used.
        assertEquals(R.drawable.load_indicator, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertTrue(indicator.getAnimation() instanceof RotateAnimation);
        // WRAP_CONTENT and MATCH_PARENT are negative, so a positive width means the indicator was
        // given an explicit size.
        assertTrue(indicator.getLayoutParams().width > 0);

        AppActivity.HideNativeAdLoading(false);
        assertEquals(0, Game.viewsOf(activity, ImageView.class).size());

        // The true variant is removed by HideNativeAdLoadingIndicator rather than by
        // HideNativeAdLoading.
        AppActivity.ShowNativeAdLoading(true);
        AppActivity.HideNativeAdLoadingIndicator();
        assertEquals(0, Game.viewsOf(activity, ImageView.class).size());
    }

    @Test
    public void loadedVideoAdIsShownAndItsCloseReportedOnce() {
        Game.launch();
        assertTrue(AppActivity.IsLoadedVideoAd());

        AppActivity.ShowVideoAd();
        // Idling lets the posted show and close callbacks run.
        Game.idle();

        assertTrue(Game.log("InterstitialAd").contains("show YOUR_INTERSTITIAL_AD_UNIT_ID"));
        // A close is reported once; the flag then reads false until the next close.
        assertTrue(AppActivity.IsClosedVideoAd());
        assertFalse(AppActivity.IsClosedVideoAd());
        // The next ad is loaded as soon as one closes.
        assertTrue(AppActivity.IsLoadedVideoAd());
    }

    @Test
    public void failedLoadsAreReportedOnceAndRetriedUpToTheSixthFailure() {
        // With no active network, every load attempt fails.
        Game.setNetwork(null);
        Game.launch();

        // The first load plus five retries: loading stops after the sixth failure.
        assertEquals(6, loadRequests());
        assertTrue(AppActivity.WasFailedVideoAd());
        assertFalse(AppActivity.WasFailedVideoAd());
        assertFalse(AppActivity.IsLoadedVideoAd());
    }

    @Test
    public void showWithoutALoadedAdWaitsForTheLoad() {
        Game.setNetwork(null);
        Game.launch();
        Game.setNetwork(ConnectivityManager.TYPE_WIFI);

        // Show is asked for before any ad has loaded. The ad appears only after idling, once a
        // load has succeeded.
        AppActivity.ShowVideoAd();
        assertFalse(Game.log("InterstitialAd").contains("show YOUR_INTERSTITIAL_AD_UNIT_ID"));
        Game.idle();

        assertTrue(Game.log("InterstitialAd").contains("show YOUR_INTERSTITIAL_AD_UNIT_ID"));
        assertTrue(AppActivity.IsClosedVideoAd());
    }

    /**
     * Counts the log lines that start with loadAd, one per load request.
     */
    private static int loadRequests() {
        int loads = 0;
        for (String message : Game.log("InterstitialAd")) {
            if (message.startsWith("loadAd")) {
                loads++;
            }
        }
        return loads;
    }
}
