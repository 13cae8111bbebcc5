/*
 * Checks what launching AppActivity sets up: sensor landscape orientation, keep-screen-on, and
 * sticky immersive mode that returns after the bars show. It also checks the launch screen hits
 * sent to each tracker and the lifecycle messages logged under cocos2dlua. The cocos2dx.landscape
 * system property stands for the native side's orientation choice, and it is cleared after each
 * test so the portrait case does not carry over.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Only these three flags are compared, masking out any others the decor view carries.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @After
    public void resetNativeSettings() {
        System.clearProperty("cocos2dx.landscape");
    }

    @Test
    public void launchSetsUpTheGameAndTellsTheNativeSideOfEachStep() {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = game.get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        View decorView = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);
        // The bars coming back in puts the game back into immersive mode.
        decorView.setSystemUiVisibility(0);
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);

        List<String> screenHits = new ArrayList<String>();
        for (String hit : Game.log("GATracker")) {
            if (hit.contains("type=screenview")) {
                screenHits.add(hit);
            }
        }
        // The Android and all-platforms trackers get GameInit and the AdMob tracker gets Android,
        // in this order.
        assertEquals(Arrays.asList(
                "YOUR_ANDROID_TRACKING_ID screen=GameInit {type=screenview}",
                "YOUR_ALL_PLATFORMS_TRACKING_ID screen=GameInit {type=screenview}",
                "YOUR_ADMOB_TRACKING_ID screen=Android {type=screenview}"), screenHits);

        game.pause().saveInstanceState(new Bundle()).stop().destroy();
        // The two settings come first, followed by one message per lifecycle step in the order the
        // steps were driven.
        assertEquals(Arrays.asList("cocos2dx.landscape true", "cocos2dx.debug false", "activity created", "activity started", "activity resumed",
                "activity paused", "activity state saved", "activity stopped", "activity destroyed"),
                Game.log("cocos2dlua"));
    }

    @Test
    public void portraitWhenTheNativeSideAsksForIt() {
        System.setProperty("cocos2dx.landscape", "false");

        // create() alone is enough for the requested orientation to be set.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }
}
