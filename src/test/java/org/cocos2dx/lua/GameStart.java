/*
 * Runs the game once on Robolectric the way a normal start would, with the log streamed to
 * standard output.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game on the Robolectric device: the host's part. It installs the Play Store's billing
 * stand-in, then takes AppActivity through its lifecycle and prints the log. Run it with the
 * README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // /sdcard is created and PlayStore is installed on the application before the activity is
        // built, so both exist when AppActivity starts.
        new File("/sdcard").mkdirs();
        PlayStore.install(RuntimeEnvironment.getApplication());

        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class);
        // Drives each lifecycle step explicitly, then idles to run the work they posted before
        // tearing the activity down.
        game.create().start().postCreate(null).resume().visible();
        Game.idle();

        game.pause().saveInstanceState(new Bundle()).stop().destroy();
        Game.idle();
    }
}
