/*
 * Helpers shared by the Robolectric tests. They launch AppActivity through its full setup, run the
 * main looper's queued work, set the active network, read ShadowLog messages by tag, and find the
 * views of a type in the activity's window. Tests call launch first and call idle after any call
 * that posts work to the main thread.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: starting the game, the device's network, and reading the log. */
final class Game {
    private Game() {
    }

    /** Starts AppActivity as the host does and lets its posted work run. */
    static AppActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible; idling
        // then runs the work those steps posted.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while other threads finish their work. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 10 ms sleep between them, about 5 seconds, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Connects the device to a network of the given type, or to none when it is null. */
    static void setNetwork(Integer type) {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type leaves no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        // Keeps only the message text, in the order it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static <T extends View> List<T> viewsOf(AppActivity activity, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Walks depth-first from the decor view, a parent before its children, so the results follow
     * the view tree's order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
