/*
 * Checks that each of AppActivity's Ga calls sends hits to the Android and all-platforms trackers
 * in equal number and none to the AdMob tracker, reading them from the GATracker log. ShadowLog is
 * cleared after launch so the start-up hits are not counted.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void hitsGoToTheAndroidAndAllPlatformsTrackersOnly() {
        Game.launch();
        ShadowLog.clear();

        AppActivity.GaSendEvent("menu", "tap", "play");
        AppActivity.GaSendEventWithDimension("menu", "tap", "shop", 2, "level3");
        AppActivity.GaSendUserTiming("loading", 1200, "level", "first");
        AppActivity.GaSendScreenName("Shop");
        AppActivity.GaSendScreenNameWithDimension("Map", 1, "world2");
        AppActivity.GaSendEcommerce("Coins", "coins_small", "order-1", 0.99, 3, "EUR");
        AppActivity.GaSendException("broken", false);

        List<String> android = hits("YOUR_ANDROID_TRACKING_ID");
        assertEquals(hits("YOUR_ALL_PLATFORMS_TRACKING_ID").size(), android.size());
        assertEquals(0, hits("YOUR_ADMOB_TRACKING_ID").size());
        // Seven calls give eight hits because the ecommerce call sends two: one carrying the
        // revenue and one carrying the quantity, both with the order id.
        assertEquals(8, android.size());

        // The event goes out under the GameInit screen name with value 1.
        assertEquals("screen=GameInit {action=tap, category=menu, label=play, type=event, value=1}", android.get(0));
        assertTrue(android.get(1).contains("dimension2=level3"));
        assertTrue(android.get(2).contains("value=1200") && android.get(2).contains("variable=level"));
        assertEquals("screen=Shop {type=screenview}", android.get(3));
        assertEquals("screen=Map {dimension1=world2, type=screenview}", android.get(4));
        assertTrue(android.get(5).contains("revenue=0.99") && android.get(5).contains("transactionId=order-1"));
        assertTrue(android.get(6).contains("quantity=3") && android.get(6).contains("transactionId=order-1"));
        assertTrue(android.get(7).contains("description=broken") && android.get(7).contains("fatal=false"));
    }

    private static List<String> hits(String trackingId) {
        List<String> hits = new ArrayList<String>();
        for (String message : Game.log("GATracker")) {
            // A hit line is the tracking id, a space, and then screen=; the id and the space are
            // cut off.
            if (message.startsWith(trackingId + " screen=")) {
                hits.add(message.substring(trackingId.length() + 1));
            }
        }
        return hits;
    }
}
