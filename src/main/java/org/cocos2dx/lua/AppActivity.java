/*
 * Hosts the game engine in an Android activity and gives it platform services through public
 * static methods: interstitial and banner ads, a load spinner, analytics hits, in-app billing,
 * sharing, a store version lookup, NTP time and file logging. Lifecycle callbacks call the
 * framework first and then a matching native method; onCreate sets up the window, the
 * interstitial, the ad networks and the trackers before it calls nativeOnActivityCreated. Static
 * methods reach the activity through this_ and post their work with runOnUiThread, so results come
 * back as flag and status fields that callers poll and reset. Billing runs SetupIap, then
 * SyncIapProducts, then purchase or consume.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.IndiumGames.JamRun.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.mediation.flurry.FlurryAdapterExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.unity3d.ads.android.UnityAds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;
import org.cocos2dx.lua.util.SkuDetails;

public class AppActivity extends Cocos2dxActivity {
    static String hostIPAdress = "0.0.0.0";

    /**
     * Non-null only between ShowAdBanner and HideAdBanner. onResume, onPause and onDestroy touch
     * the banner only while this holds.
     */
    private AdView bannerAdview_;
    /**
     * Built once in onCreate and reused for every interstitial load, including the reloads started
     * from the listener, IsLoadedVideoAd and ShowVideoAd.
     */
    private AdRequest adRequest;
    /**
     * Built fresh by each ShowAdBanner that creates a banner, and cleared again by HideAdBanner.
     */
    private AdRequest adRequestBanner;
    private InterstitialAd fullscreenAdManager_;
    /**
     * The interstitial flags below are written only inside runnables posted to the UI thread. The
     * static polling methods read them from the caller's thread, so a poll sees the state as of
     * the last task that has already run.
     */
    private boolean fullscreenVideoAdClosed_;
    private boolean fullscreenVideoAdStarted_;
    private boolean fullscreenVideoAdFailed_;
    /**
     * Counts consecutive load failures. A successful load resets it and so does ShowVideoAd.
     * Automatic retries from onAdFailedToLoad stop once it reaches 6.
     */
    private int fullscreenVideoAdFailedCount_;
    private boolean fullscreenVideoAdLoaded_;
    /**
     * Set when ShowVideoAd finds no ad ready. The next onAdLoaded then shows the ad at once
     * instead of only marking it as loaded.
     */
    private boolean fullscreenVideoAdShowFromLoad_;

    /**
     * Created by SetupIap, then disposed and set to null in onDestroy. Billing callbacks test it
     * for null and report an error once it is gone.
     */
    IabHelper iabHelper_;

    /**
     * Each container is created on demand and added to mFrameLayout, the engine's frame layout
     * inherited from Cocos2dxActivity.
     */
    private RelativeLayout relativeBannerLayout_;
    private RelativeLayout relativeIndicatorLayout_;
    private ImageView loadIndicator_;

    /**
     * Inventory from the last successful SyncIapProducts. Purchase and consume results are added
     * to it locally, and RemoveIapProductPurchase erases entries from it.
     */
    Inventory products_;

    /**
     * The integer values are what the Get*Status methods return and what the Set*Status methods
     * accept. The error state is -1.
     */
    static public enum IAP_STATUS {
        IAP_NONE(0),
        IAP_RUNNING(1),
        IAP_SUCCESS(2),
        IAP_CANCEL(3),
        IAP_ERROR(-1);

        private final int value;

        IAP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Turns an integer back into a status for the Set*Status methods. A value outside -1..3, for
     * example 7, falls through the switch and becomes IAP_NONE.
     */
    private static IAP_STATUS getEnumByValue(int p_value) {
        IAP_STATUS the_enum = IAP_STATUS.IAP_NONE;

        switch(p_value) {
            case -1:
                the_enum = IAP_STATUS.IAP_ERROR;

                break;

            case 0:
                the_enum = IAP_STATUS.IAP_NONE;

                break;

            case 1:
                the_enum = IAP_STATUS.IAP_RUNNING;

                break;

            case 2:
                the_enum = IAP_STATUS.IAP_SUCCESS;

                break;

            case 3:
                the_enum = IAP_STATUS.IAP_CANCEL;

                break;
        }
        return the_enum;
    }

    /**
     * Each billing operation has its own status. A request sets RUNNING on the UI thread, its
     * callback posts SUCCESS, ERROR or, for purchases, CANCEL, and the caller resets it through
     * the matching setter.
     */
    IAP_STATUS iabSetupStatus_;
    IAP_STATUS iabSyncStatus_;
    IAP_STATUS iabConsumeStatus_;
    IAP_STATUS iabPurchaseStatus_;

    /**
     * Set to 3333 in onCreate and passed to launchPurchaseFlow. The purchase result then arrives
     * in onActivityResult under this code, where iabHelper_ claims it.
     */
    int PURCHASE_REQUEST_CODE;

    /**
     * The single instance that every static method works through. onCreate sets it, so it always
     * points at the most recently created activity.
     */
    private static AppActivity this_;

    /**
     * Holds the package name so the static store lookup can build the details page URL without a
     * Context.
     */
    public static String packageName_;

    /**
     * The Android and all-platforms trackers receive every Ga* hit. The AdMob tracker is sent only
     * the one screen view in onCreate.
     */
    public Tracker jamRunAndroidTracker_;
    public Tracker jamRunAllPlatformsTracker_;
    public Tracker jamRunAdMobTracker_;

    /**
     * Shared by the interstitial request and every banner request.
     */
    FlurryAdapterExtras flurryAdapterExtras;

    /**
     * Starts at 1 and numbers the DebugPrint output files. It goes up only after a write succeeds.
     */
    int fileCount_;

    /**
     * Implemented in the engine's native library. Each lifecycle forwarder is called after the
     * framework's own handling.
     */
    private static native boolean nativeIsLandScape();
    private static native boolean nativeIsDebug();
    private static native void nativeOnActivityCreated(Activity activity, Bundle bundle);
    private static native void nativeOnActivityStarted(Activity activity);
    private static native void nativeOnActivityResumed(Activity activity);
    private static native void nativeOnActivityPaused(Activity activity);
    private static native void nativeOnActivityStopped(Activity activity);
    private static native void nativeOnActivitySaveInstanceState(Activity activity, Bundle bundle);
    private static native void nativeOnActivityDestroyed(Activity activity);
    private static native void nativeOnActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Order matters: super first, then orientation and window setup, then this_ and the billing
     * statuses, then the interstitial and its listener with the first load, AdColony, the
     * analytics trackers, and last nativeOnActivityCreated. The native side therefore sees a fully
     * prepared activity, and the ad callbacks can already find this_. savedInstanceState reaches
     * native code only here, because onRestoreInstanceState does not forward it.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The native side decides the orientation. Either choice still lets the sensor flip
        // between the two landscape or the two portrait directions.
        if (nativeIsLandScape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (nativeIsDebug()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Only Wi-Fi or Ethernet counts as connected here. OK opens Wi-Fi settings and then
            // ends the process, while Cancel dismisses the dialog and startup goes on without a
            // network.
            if (!isNetworkConnected()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Warning");
                alert.setMessage("Please open WIFI for debuging...");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        finish();
                        System.exit(0);
                    }
                });

                alert.setNegativeButton("Cancel", null);
                alert.setCancelable(true);
                alert.show();
            }

            // Read even when the warning was shown, so without Wi-Fi this may record an address of
            // all zero octets.
            hostIPAdress = getHostIpAddress();
        }

        // Added in every build, so the keep-screen-on flag does not depend on the debug branch
        // above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Immersive sticky mode exists from API 19 on. The listener applies the same flags again
        // after every system UI visibility change, so any change that drops them is undone.
        if (Build.VERSION.SDK_INT >= 19) {

            setImmersiveSticky();
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setImmersiveSticky();
                }
            });
        }

        // Assigned before the interstitial listener is built and the first load starts, because
        // every listener callback goes through this_.
        this_ = this;

        iabSetupStatus_ = IAP_STATUS.IAP_NONE;
        iabSyncStatus_ = IAP_STATUS.IAP_NONE;
        iabConsumeStatus_ = IAP_STATUS.IAP_NONE;
        iabPurchaseStatus_ = IAP_STATUS.IAP_NONE;

        PURCHASE_REQUEST_CODE = 3333;

        packageName_ = this.getPackageName();

        fileCount_ = 1;

        fullscreenAdManager_ = new InterstitialAd(this);
        // A fixed ad unit id. The ad does not load until loadAd at the end of the ad setup below.
        fullscreenAdManager_.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        fullscreenVideoAdClosed_ = false;
        fullscreenVideoAdStarted_ = false;
        fullscreenVideoAdLoaded_ = false;
        fullscreenVideoAdShowFromLoad_ = false;
        fullscreenVideoAdFailed_ = false;
        fullscreenVideoAdFailedCount_ = 0;

        // Every callback hops to the UI thread before it touches the flags, so its writes are
        // ordered with the tasks that the static ad methods post.
        fullscreenAdManager_.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v("InterstitialAd", "onAdLoaded");

                this_.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If ShowVideoAd asked for a show while this load ran, the ad is shown now
                        // and marked as started, and the loaded flag stays false because the ad is
                        // used up. Otherwise loaded becomes true for IsLoadedVideoAd to report,
                        // and any earlier failure is cleared.
                        if(this_ != null && this_.fullscreenVideoAdShowFromLoad_ && this_.fullscreenAdManager_ != null && this_.fullscreenAdManager_.isLoaded()) {
                            this_.fullscreenVideoAdClosed_ = false;
                            this_.fullscreenVideoAdShowFromLoad_ = false;
                            this_.fullscreenVideoAdStarted_ = true;
                            this_.fullscreenVideoAdLoaded_ = false;
                            this_.fullscreenAdManager_.show();
                        } else {
                            this_.fullscreenVideoAdFailed_ = false;
                            this_.fullscreenVideoAdLoaded_ = true;
                        }

                        // A success on either path ends a failure streak, so later failures get
                        // the full six retries again.
                        this_.fullscreenVideoAdFailedCount_ = 0;
                    }
                });
            }

            @Override
            public void onAdClosed() {
                if(this_ != null) {
                    Log.v("InterstitialAd", "onAdClosed");

                    this_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets both closed and started so the next IsClosedVideoAd returns
                            // true. It then starts loading the next interstitial at once.
                            this_.fullscreenVideoAdClosed_ = true;
                            this_.fullscreenVideoAdStarted_ = true;
                            this_.fullscreenVideoAdFailed_ = false;
                            this_.fullscreenVideoAdLoaded_ = false;

                            this_.fullscreenAdManager_.loadAd(this_.adRequest);
                        }
                    });
                }
            }

            @Override
            public void onAdFailedToLoad(int param) {
                if(this_ != null) {
                    Log.v("InterstitialAd", "onAdFailedToLoad");

                    this_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears every other state, including a pending show-on-load, and
                            // counts the failure. For example, the sixth consecutive failure
                            // raises the count to 6, so no retry is posted; loading starts again
                            // only when IsLoadedVideoAd or ShowVideoAd asks for it.
                            this_.fullscreenVideoAdClosed_ = false;
                            this_.fullscreenVideoAdStarted_ = false;
                            this_.fullscreenVideoAdFailed_ = true;
                            this_.fullscreenVideoAdShowFromLoad_ = false;
                            this_.fullscreenVideoAdLoaded_ = false;
                            this_.fullscreenVideoAdFailedCount_++;

                            if (this_.fullscreenVideoAdFailedCount_ < 6) {
                                this_.fullscreenAdManager_.loadAd(this_.adRequest);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdLeftApplication() {
                if(this_ != null) {
                    Log.v("InterstitialAd", "onAdLeftApplication");

                    this_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Leaving the app is reported like a close on the next
                            // IsClosedVideoAd. Unlike onAdClosed, it starts no new load.
                            this_.fullscreenVideoAdClosed_ = true;
                            this_.fullscreenVideoAdStarted_ = true;
                            this_.fullscreenVideoAdLoaded_ = false;
                        }
                    });
                }
            }
        });

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Gives AdColony a string of the form "version:<versionName>,store:google". If the
            // package lookup throws, AdColony is left unconfigured and only the error is logged.
            String appVersion = "version:" + packageInfo.versionName + ","
                    + "store:google";

            AdColony.configure(this, appVersion, "YOUR_ADCOLONY_APP_ID",
                    "YOUR_ADCOLONY_ZONE_ID");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("tag", e.getMessage());
        }

        flurryAdapterExtras = new FlurryAdapterExtras();

        // Marks the emulator as a test device and attaches the AdColony and Flurry extras. The
        // request must exist before the load right after it and before any listener reload.
        this.adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                .addNetworkExtras(flurryAdapterExtras)
                .build();
        fullscreenAdManager_.loadAd(this.adRequest);

        // Each tracker collects advertising ids and reports uncaught exceptions, then sends one
        // screen view at once. The screen name stays on the tracker for later hits until
        // GaSendScreenName changes it.
        jamRunAndroidTracker_ = GoogleAnalytics.getInstance(this).newTracker("YOUR_ANDROID_TRACKING_ID");
        jamRunAndroidTracker_.enableAdvertisingIdCollection(true);
        jamRunAndroidTracker_.enableExceptionReporting(true);

        jamRunAndroidTracker_.setScreenName("GameInit");
        jamRunAndroidTracker_.send(new HitBuilders.AppViewBuilder().build());

        jamRunAllPlatformsTracker_ = GoogleAnalytics.getInstance(this).newTracker("YOUR_ALL_PLATFORMS_TRACKING_ID");
        jamRunAllPlatformsTracker_.enableAdvertisingIdCollection(true);
        jamRunAllPlatformsTracker_.enableExceptionReporting(true);

        jamRunAllPlatformsTracker_.setScreenName("GameInit");
        jamRunAllPlatformsTracker_.send(new HitBuilders.AppViewBuilder().build());

        jamRunAdMobTracker_ = GoogleAnalytics.getInstance(this).newTracker("YOUR_ADMOB_TRACKING_ID");
        jamRunAdMobTracker_.enableAdvertisingIdCollection(true);
        jamRunAdMobTracker_.enableExceptionReporting(true);

        jamRunAdMobTracker_.setScreenName("Android");
        jamRunAdMobTracker_.send(new HitBuilders.AppViewBuilder().build());

        // Called last so the native side starts with the window, ads and trackers already set up.
        nativeOnActivityCreated(this, savedInstanceState);
    }

    /**
     * Chooses the system UI mode by API level: API 11 to 13 hides the status bar, API 14 to 18
     * uses low-profile mode, and API 19 on uses immersive sticky. It then resumes the banner and
     * the ad SDKs, forwards to native code and reports app activation to the Facebook SDK.
     */
    @Override
    @SuppressLint("InlinedApi")
    protected  void onResume() {
        super.onResume();

        if (android.os.Build.VERSION.SDK_INT >= 11 && android.os.Build.VERSION.SDK_INT < 14) {
            getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        } else if (android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            setImmersiveSticky();
        }

        if(bannerAdview_ != null) {
            bannerAdview_.resume();
        }

        AdColony.resume(this);
        UnityAds.changeActivity(this);
        nativeOnActivityResumed(this);

        AppEventsLogger.activateApp(this);
    }

    /**
     * The LAYOUT_* flags keep the content laid out at full-screen size whether or not the bars
     * show. HIDE_NAVIGATION and FULLSCREEN hide the bars, and IMMERSIVE_STICKY lets a swipe show
     * them only for a moment.
     */
    @SuppressLint("InlinedApi")
    void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Destroys the banner and disposes of the billing helper before the native side is told.
     * Nulling iabHelper_ makes any billing callback still pending take its error branch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(bannerAdview_ != null) {
            bannerAdview_.destroy();
        }

        if(iabHelper_ != null) {
            iabHelper_.dispose();
            iabHelper_ = null;
        }


        nativeOnActivityDestroyed(this);
    }

    /**
     * Pauses the banner and AdColony, then forwards to native code. Like onResume, it also calls
     * AppEventsLogger.activateApp.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(bannerAdview_ != null) {
            bannerAdview_.pause();
        }

        AdColony.pause();
        nativeOnActivityPaused(this);

        AppEventsLogger.activateApp(this);
    }

    /**
     * Forwards the start to native code after the framework has handled it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        nativeOnActivityStarted(this);
    }

    /**
     * Forwards the stop to native code after the framework has handled it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        nativeOnActivityStopped(this);
    }

    /**
     * The native side may add its own entries to the same bundle that the framework has just
     * filled.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        nativeOnActivitySaveInstanceState(this, outState);
    }

    /**
     * Nothing is forwarded here. Native code gets the saved bundle through nativeOnActivityCreated
     * instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The billing helper gets the first look. When it claims the result, such as a purchase under
     * PURCHASE_REQUEST_CODE, neither the framework nor native code sees it. Any other result, or
     * every result while no helper exists, goes to both.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(iabHelper_ == null || !iabHelper_.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            nativeOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    public static void ShareToSocial(String p_subject, String p_text, String p_startActivityText, String p_imagePath) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, p_subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, p_text);

        File imageFile = new File(p_imagePath);
        if (imageFile.exists()) {
            Uri uri = Uri.fromFile(imageFile);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        Intent newIntent = Intent.createChooser(sendIntent, p_startActivityText);
        this_.startActivity(newIntent);
    }

    /**
     * Returns a fixed subfolder of external storage and creates it when it is missing. If mkdir
     * fails, the external storage root itself is returned, so callers always get a usable path.
     */
    public static String GetExternalStorageDirectory() {
        boolean success = true;
        File folder = new File(Environment.getExternalStorageDirectory() + "/MoominJamRun");
        if (!folder.exists()) {
            success = folder.mkdir();
        }

        if (success) {
            return folder.getAbsolutePath();
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    /**
     * Returns 0 when the request fails. Otherwise the server time is carried forward by the
     * elapsed time since the reading. For example, a server time of 1,000,000 ms taken at an
     * elapsed reading of 5,000 gives 1,002,500 when elapsedRealtime is 7,500.
     */
    public static long GetNtpTime(String p_address, int p_timeout) {
        long ntpTime = 0;

        SntpClient client = new SntpClient();
        if (client.requestTime(p_address, p_timeout)) {
            ntpTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
        }

        return ntpTime;
    }

    /**
     * Removes the spinner first and then its container from the frame layout, and clears both
     * references. Each step is skipped when its reference is already null, so calling it with
     * nothing shown does nothing.
     */
    public static void HideNativeAdLoadingIndicator() {
        if(this_ != null) {
            this_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(this_.loadIndicator_ != null) {
                        this_.relativeIndicatorLayout_.removeView(this_.loadIndicator_);

                        this_.loadIndicator_ = null;
                    }

                    if(this_.relativeIndicatorLayout_ != null) {
                        this_.mFrameLayout.removeView(this_.relativeIndicatorLayout_);

                        this_.relativeIndicatorLayout_ = null;
                    }
                }
            });
        }
    }

    /**
     * Performs the same two removals as HideNativeAdLoadingIndicator on the UI thread. The boolean
     * is stored in the task, but the removal does not depend on it.
     */
    public static void HideNativeAdLoading(boolean p_closeRewardedVideo) {
        if(this_ != null) {
            class OneShotTask implements Runnable {
                boolean closeRewardedVideo = false;

                OneShotTask(boolean pClose) { closeRewardedVideo = pClose; }

                public void run() {
                    if(this_.loadIndicator_ != null) {
                        this_.relativeIndicatorLayout_.removeView(this_.loadIndicator_);

                        this_.loadIndicator_ = null;
                    }

                    if(this_.relativeIndicatorLayout_ != null) {
                        this_.mFrameLayout.removeView(this_.relativeIndicatorLayout_);

                        this_.relativeIndicatorLayout_ = null;
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(p_closeRewardedVideo));
        }
    }

    /**
     * Adds a spinner in the top-right corner, only when none exists, so repeated calls do not
     * stack spinners. The side length is 90 times the screen's width-to-height ratio. For example,
     * 1920x1080 gives a ratio of about 1.78 and a 160-pixel square.
     */
    public static void ShowNativeAdLoading(boolean p_showNewRewardedVideo) {
        if(this_ != null) {
            class OneShotTask implements Runnable {
                boolean showNewRewardedVideo = false;

                OneShotTask(boolean pShow) { showNewRewardedVideo = pShow; }

                public void run() {
                    if(this_ != null) {
                        Display display = this_.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        int height = size.y;

                        if(this_.loadIndicator_ == null) {
                            float dpRatio = (float) width / height;

                            this_.relativeIndicatorLayout_ = new RelativeLayout(this_);
                            this_.mFrameLayout.addView(this_.relativeIndicatorLayout_);
                            // The container is raised above the engine's view so the spinner draws
                            // on top of the game.
                            this_.relativeIndicatorLayout_.bringToFront();

                            RelativeLayout.LayoutParams loadIndicatorParams = new RelativeLayout.LayoutParams((int)(90 * dpRatio), (int)(90 * dpRatio));
                            loadIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            loadIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                            this_.loadIndicator_ = new ImageView(this_);
                            this_.loadIndicator_.setImageResource(R.drawable.load_indicator);
                            this_.loadIndicator_.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

                            // Turns a full circle around the image centre once a second and
                            // repeats without end until HideNativeAdLoading or
                            // HideNativeAdLoadingIndicator removes the view.
                            RotateAnimation rotationAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            rotationAnimation.setDuration(1000);
                            rotationAnimation.setRepeatCount(RotateAnimation.INFINITE);

                            this_.loadIndicator_.startAnimation(rotationAnimation);
                            this_.relativeIndicatorLayout_.addView(this_.loadIndicator_, loadIndicatorParams);
                        }
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(p_showNewRewardedVideo));
        }
    }

    /**
     * Removes the banner from its container and clears the banner and its request, so the next
     * ShowAdBanner builds both again. The container layout itself stays in mFrameLayout.
     */
    public static void HideAdBanner() {
        if(this_ != null) {
            this_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(this_.bannerAdview_ != null) {
                        this_.relativeBannerLayout_.removeView(this_.bannerAdview_);

                        this_.bannerAdview_ = null;
                        this_.adRequestBanner = null;
                    }
                }
            });
        }
    }

    /**
     * Acts only when no banner exists. It builds a request, creates a smart banner and starts its
     * load before the view is attached, then places it at the bottom centre of a new container
     * inside mFrameLayout.
     */
    public static void ShowAdBanner() {
        if(this_ != null) {
            this_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(this_.bannerAdview_ == null) {
                        this_.adRequestBanner = new AdRequest.Builder()
                                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                                .addNetworkExtras(this_.flurryAdapterExtras)
                                .build();

                        this_.bannerAdview_ = new AdView(this_);
                        this_.bannerAdview_.setAdSize(AdSize.SMART_BANNER);
                        this_.bannerAdview_.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                        this_.bannerAdview_.loadAd(this_.adRequestBanner);

                        this_.relativeBannerLayout_ = new RelativeLayout(this_);
                        this_.mFrameLayout.addView(this_.relativeBannerLayout_);

                        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        this_.relativeBannerLayout_.addView(this_.bannerAdview_ , adViewParams);
                        this_.bannerAdview_.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
        }
    }

    /**
     * Returns the cached loaded flag, not the ad object's state. When the flag is false, a fresh
     * load is posted, unless ShowVideoAd has queued a show that waits for its own load, and false
     * is returned, so callers poll until a later call sees true.
     */
    public static boolean IsLoadedVideoAd() {
        boolean loaded = false;

        if(this_ != null && this_.fullscreenAdManager_ != null) {
            if (!this_.fullscreenVideoAdLoaded_) {
                this_.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A pending show-on-load already has its own load in flight, so the task
                        // starts no second load.
                        if(this_.fullscreenVideoAdShowFromLoad_) {
                            return;
                        }

                        this_.fullscreenVideoAdClosed_ = false;
                        this_.fullscreenVideoAdStarted_ = false;
                        this_.fullscreenVideoAdShowFromLoad_ = false;
                        this_.fullscreenVideoAdFailed_ = false;
                        this_.fullscreenVideoAdLoaded_ = false;

                        this_.fullscreenAdManager_.loadAd(this_.adRequest);
                    }
                });
            }

            // Read at once, before the posted task runs. The task only writes false into a flag
            // that is already false, so it cannot change this result.
            loaded = this_.fullscreenVideoAdLoaded_;
        }

        return loaded;
    }

    /**
     * Reports a close at most once per show. The value is read, and then both flags are cleared.
     * Trace: show sets started; a poll during playback returns false and clears started;
     * onAdClosed sets both flags again; the next poll returns true and clears them.
     */
    public static boolean IsClosedVideoAd() {
        boolean closed = false;
        if(this_ != null && this_.fullscreenVideoAdStarted_) {
            closed = this_.fullscreenVideoAdClosed_;

            this_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    this_.fullscreenVideoAdClosed_ = false;
                    this_.fullscreenVideoAdStarted_ = false;
                }
            });
        }

        return closed;
    }

    /**
     * A one-shot report: a true result posts the clearing of the flag, so the next call returns
     * false unless another load fails first.
     */
    public static boolean WasFailedVideoAd() {
        boolean failed = false;
        if(this_ != null && this_.fullscreenVideoAdFailed_) {
            failed = true;

            this_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    this_.fullscreenVideoAdFailed_ = false;
                }
            });
        }

        return failed;
    }

    /**
     * Resets the failure count and the loaded flag, then shows the ad at once if the SDK has one
     * ready. Otherwise it marks a show-on-load and starts a load, and onAdLoaded shows the ad when
     * it arrives.
     */
    public static void ShowVideoAd() {
        if(this_ != null && this_.fullscreenAdManager_ != null) {
            this_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    this_.fullscreenVideoAdFailedCount_ = 0;
                    this_.fullscreenVideoAdLoaded_ = false;

                    if(this_.fullscreenAdManager_.isLoaded()) {
                        this_.fullscreenVideoAdClosed_ = false;
                        this_.fullscreenVideoAdStarted_ = true;
                        this_.fullscreenVideoAdShowFromLoad_ = false;
                        this_.fullscreenVideoAdFailed_ = false;

                        this_.fullscreenAdManager_.show();
                    } else {
                        this_.fullscreenVideoAdClosed_ = false;
                        this_.fullscreenVideoAdStarted_ = false;
                        this_.fullscreenVideoAdShowFromLoad_ = true;
                        this_.fullscreenVideoAdFailed_ = false;

                        this_.fullscreenAdManager_.loadAd(this_.adRequest);
                    }
                }
            });
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, usually a browser.
     */
    public static void OpenUrl(String p_url) {
        if(this_ != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(p_url));
            this_.startActivity(browserIntent);
        }
    }

    /**
     * Fetches this app's store details page on the calling thread, waiting up to 4 s to connect
     * and 5 s per read. It scans the HTML line by line for the version marker and returns the text
     * after it, or "" when there is no connection, an IOException occurs, or the result holds no
     * digit.
     */
    public static String GetVersionFromPlayStore(){
        String versionToHold = "", currentVersion = "";
        boolean haveData = false;
        String htmlTagsToRightPosition = "itemprop=\"softwareVersion\"> ";

        if(this_ != null) {
            ConnectivityManager connManager = (ConnectivityManager) this_.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            boolean isConnected = false;
            if(connManager != null) {
                networkInfo = connManager.getActiveNetworkInfo();

                if(networkInfo != null) {
                    isConnected = networkInfo.isConnected();
                }
            }

            if(isConnected) {
                try{
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);

                    HttpClient client = new DefaultHttpClient(httpParameters);
                    // Builds the query from packageName_, which onCreate sets.
                    HttpGet request = new HttpGet("https://play.google.com/store/apps/details?id=" + packageName_);
                    HttpResponse response = client.execute(request);
                    InputStream in = response.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    try {
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            if (line.contains(htmlTagsToRightPosition)) {
                                // Adding the marker's length to the index of its last occurrence lands
                                // on the first character after it.
                                int position = line.lastIndexOf(htmlTagsToRightPosition) + htmlTagsToRightPosition.length();
                                versionToHold = line.substring(position);
                                // Cuts the text at the closing sequence. For example,
                                // `itemprop="softwareVersion"> 1.2.3  </div> </div>` yields
                                // "1.2.3". When the sequence is missing, the rest of the line is
                                // kept, and a later matching line overwrites an earlier one.
                                String[] splited = versionToHold.split("  </div> </div>");
                                currentVersion = splited[0];
                            } else if(line.contains("We're sorry, the requested URL was not found on this server.")) {
                            }
                        }
                    } finally {
                        reader.close();
                    }

                    // Requires at least one digit, so a text without digits counts as no data and
                    // ends up as "".
                    if (currentVersion == null) {
                        haveData = false;
                    }
                    else if (!currentVersion.matches(".*[0-9].*")) {
                        haveData = false;
                    } else {
                        haveData = true;
                    }
                }
                catch (IOException e){
                    currentVersion = "";
                    haveData = false;
                }
            }
        }

        // Every path without usable data returns "" and never null.
        if(!haveData || currentVersion == "") {
            currentVersion = "";
        }

        return  currentVersion;
    }

    /**
     * Logs on the caller's thread, then posts a task that sends the same event, with a value of 1,
     * to the Android and all-platforms trackers. If either tracker is null, nothing is sent.
     */
    public static void GaSendEvent(final String category, final String action, final  String label) {
        Log.v("GoogleAnalytics", "GaSendEvent " + category + "  " + action + "  " + label);

        if(this_ != null) {
            // Copies the arguments into fields so the posted task sends the values from the time
            // of the call.
            class OneShotTask implements Runnable {
                String category;
                String action;
                String label;

                OneShotTask(String pCategory, String pAction, String pLabel) {
                    category = pCategory;
                    action = pAction;
                    label = pLabel;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        this_.jamRunAndroidTracker_.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .setValue(1)
                                .build());

                        this_.jamRunAllPlatformsTracker_.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .setValue(1)
                                .build());
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(category, action, label));
        }
    }

    /**
     * Works like GaSendEvent but attaches the custom dimension at dimensionIndex to both hits.
     * Only these hits carry the dimension, not later ones.
     */
    public static void GaSendEventWithDimension(final String category, final String action, final  String label, final int dimensionIndex, final String dimensionValue) {
        Log.v("GoogleAnalytics", "GaSendEventWithDimension " + category + "  " + action + "  "
                + label + "  " + String.valueOf(dimensionIndex) + "  " + dimensionValue);

        if(this_ != null) {
            class OneShotTask implements Runnable {
                String category;
                String action;
                String label;
                int dimensionIndex;
                String dimensionValue;

                OneShotTask(String pCategory, String pAction, String pLabel, int pDimensionIndex, String pDimensionValue) {
                    category = pCategory;
                    action = pAction;
                    label = pLabel;
                    dimensionIndex = pDimensionIndex;
                    dimensionValue = pDimensionValue;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        this_.jamRunAndroidTracker_.send(new HitBuilders.EventBuilder()
                                .setCustomDimension(dimensionIndex, dimensionValue)
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .setValue(1)
                                .build());

                        this_.jamRunAllPlatformsTracker_.send(new HitBuilders.EventBuilder()
                                .setCustomDimension(dimensionIndex, dimensionValue)
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .setValue(1)
                                .build());
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(category, action, label, dimensionIndex, dimensionValue));
        }
    }

    /**
     * Sends a timing hit to both trackers. value is the measured time, and name is sent as the
     * timing variable.
     */
    public static void GaSendUserTiming(final String category, final long value, final String name, final String label) {
        Log.v("GoogleAnalytics", "GaSendUserTiming " + category + "  " + String.valueOf(value) + "  "
                + name + "  " + label);

        if(this_ != null) {
            class OneShotTask implements Runnable {
                String category;
                long value;
                String name;
                String label;

                OneShotTask(String pCategory, long pValue, String pName, String pLabel) {
                    category = pCategory;
                    value = pValue;
                    name = pName;
                    label = pLabel;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        this_.jamRunAndroidTracker_.send(new HitBuilders.TimingBuilder()
                                .setCategory(category)
                                .setValue(value)
                                .setVariable(name)
                                .setLabel(label)
                                .build());

                        this_.jamRunAllPlatformsTracker_.send(new HitBuilders.TimingBuilder()
                                .setCategory(category)
                                .setValue(value)
                                .setVariable(name)
                                .setLabel(label)
                                .build());
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(category, value, name, label));
        }
    }

    /**
     * Sets the screen name on both trackers before sending a screen view. The name stays on each
     * tracker, so later hits are attributed to this screen too.
     */
    public static void GaSendScreenName(final String sreenName) {
        Log.v("GoogleAnalytics", "GaSendScreenName " + sreenName);

        if(this_ != null) {
            class OneShotTask implements Runnable {
                String name;

                OneShotTask(String pName) {
                    name = pName;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        this_.jamRunAndroidTracker_.setScreenName(name);
                        this_.jamRunAndroidTracker_.send(new HitBuilders.AppViewBuilder().build());

                        this_.jamRunAllPlatformsTracker_.setScreenName(name);
                        this_.jamRunAllPlatformsTracker_.send(new HitBuilders.AppViewBuilder().build());
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(sreenName));
        }
    }

    /**
     * Like GaSendScreenName, but the custom dimension is put on the screen-view hit only, while
     * the screen name stays on the trackers.
     */
    public static void GaSendScreenNameWithDimension(final String sreenName, final int dimensionIndex, final String dimentionValue) {
        Log.v("GoogleAnalytics", "GaSendScreenNameWithDimension " + sreenName + "  " + String.valueOf(dimensionIndex) + "  " + dimentionValue);

        if(this_ != null) {
            class OneShotTask implements Runnable {
                String name;
                int dimensionIndex;
                String dimensionValue;

                OneShotTask(String pName, int pDimensionIndex, String pDimensionValue) {
                    name = pName;
                    dimensionIndex = pDimensionIndex;
                    dimensionValue = pDimensionValue;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        this_.jamRunAndroidTracker_.setScreenName(name);
                        this_.jamRunAndroidTracker_.send(new HitBuilders.AppViewBuilder()
                                .setCustomDimension(dimensionIndex, dimensionValue)
                                .build());

                        this_.jamRunAllPlatformsTracker_.setScreenName(name);
                        this_.jamRunAllPlatformsTracker_.send(new HitBuilders.AppViewBuilder()
                                .setCustomDimension(dimensionIndex, dimensionValue)
                                .build());
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(sreenName, dimensionIndex, dimentionValue));
        }
    }

    /**
     * Sends a transaction hit and an item hit sharing orderId to both trackers. The revenue is the
     * given price as passed, with tax and shipping 0, and quantity appears only on the item. For
     * example, price 0.99 with quantity 3 reports revenue 0.99.
     */
    public static void GaSendEcommerce(final String name, final String sku, final String orderId ,final double price, final long quantity, final String currencyCode) {
        Log.v("GoogleAnalytics", "GaSendEcommerce " + name + " " + sku + " " + orderId + " " + price + " " + quantity + " " + currencyCode);

        if(this_ != null) {
            class OneShotTask implements Runnable {
                String name;
                String sku;
                String orderId;
                double price;
                long quantity;
                String currency;

                OneShotTask(String pName, String pSku, String pOrderId, double pPrice, long pQuantity, String pCurrency) {
                    name = pName;
                    sku = pSku;
                    orderId = pOrderId;
                    price = pPrice;
                    quantity = pQuantity;
                    currency = pCurrency;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        // Both maps are built once and the same maps are sent to each tracker, so
                        // the two trackers get identical transactions.
                        Map<String, String> paramsTransaction = new HitBuilders.TransactionBuilder()
                                .setTransactionId(orderId)
                                .setAffiliation("InGameCurrenciesShop")
                                .setRevenue(price)
                                .setTax(0)
                                .setShipping(0)
                                .setCurrencyCode(currency)
                                .build();

                        Map<String, String> paramsItem = new HitBuilders.ItemBuilder()
                                .setTransactionId(orderId)
                                .setName(name)
                                .setSku(sku)
                                .setPrice(price)
                                .setQuantity(quantity)
                                .setCurrencyCode(currency)
                                .build();

                        this_.jamRunAndroidTracker_.send(paramsTransaction);
                        this_.jamRunAndroidTracker_.send(paramsItem);

                        this_.jamRunAllPlatformsTracker_.send(paramsTransaction);
                        this_.jamRunAllPlatformsTracker_.send(paramsItem);
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(name, sku, orderId, price, quantity, currencyCode));
        }
    }

    /**
     * Sends an exception hit with the given description and fatal flag to both trackers.
     */
    public static void GaSendException(final String description, final boolean isFatal) {
        Log.v("GoogleAnalytics", "GaSendException " + description + " " + isFatal);

        if(this_ != null) {
            class OneShotTask implements Runnable {
                String description;
                boolean isFatal;

                OneShotTask(String pDescription, boolean pIsFatal) {
                    description = pDescription;
                    isFatal = pIsFatal;
                }

                public void run() {
                    if(this_ != null && this_.jamRunAndroidTracker_ != null && this_.jamRunAllPlatformsTracker_ != null) {
                        this_.jamRunAndroidTracker_.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(description)
                                .setFatal(isFatal)
                                .build());

                        this_.jamRunAllPlatformsTracker_.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(description)
                                .setFatal(isFatal)
                                .build());
                    }
                }
            }

            this_.runOnUiThread(new OneShotTask(description, isFatal));
        }
    }

    /**
     * Posts the setup to the UI thread. The helper is created there with a fixed suffix appended
     * to the given key, and the status goes to RUNNING. The asynchronous setup result is posted
     * back as SUCCESS or ERROR, which the caller polls through GetSetupIapStatus.
     */
    public static void SetupIap(String base64EncodedPublicKey) {
        if(this_ != null) {
            class OneShotTask implements Runnable {
                String publicKey;

                OneShotTask(String pPublicKey) {
                    publicKey = pPublicKey;
                }

                public void run() {
                    this_.iabSetupStatus_ = IAP_STATUS.IAP_RUNNING;
                    Log.d("InAppPurchases", "Setup running.");

                    this_.iabHelper_ = new IabHelper(this_, publicKey + "YOUR_PUBLIC_KEY_SUFFIX");
                    this_.iabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            // A helper disposed by onDestroy while setup ran counts as an error
                            // even when setup itself succeeded.
                            if(!result.isSuccess() || this_.iabHelper_ == null) {
                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabSetupStatus_ = IAP_STATUS.IAP_ERROR;
                                            Log.d("InAppPurchases", "Setup error.");
                                        }
                                    });
                                }
                            } else {
                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabSetupStatus_ = IAP_STATUS.IAP_SUCCESS;
                                            Log.d("InAppPurchases", "Setup success.");
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            this_.runOnUiThread(new OneShotTask(base64EncodedPublicKey));
        }
    }

    /**
     * Returns -1 when no activity or status exists, the same value as IAP_ERROR, so a caller
     * treats both alike.
     */
    public static int GetSetupIapStatus() {
        if(this_ != null && this_.iabSetupStatus_ != null) {
            return this_.iabSetupStatus_.getValue();
        }

        return -1;
    }

    /**
     * Lets the caller reset the status, usually to 0 after reading a result. Values outside -1..3
     * become IAP_NONE.
     */
    public static void SetSetupIapStatus(int value) {
        if(this_ != null) {
            this_.iabSetupStatus_ = getEnumByValue(value);
        }
    }

    /**
     * Does nothing unless a helper already exists when it is called. A call made before SetupIap's
     * posted task has run is therefore dropped.
     */
    public static void SyncIapProducts(List<String> p_gameKey) {
        if(this_ != null && this_.iabHelper_ != null && p_gameKey != null) {
            class OneShotTask implements Runnable {
                List<String> gameKey;

                OneShotTask(List<String> pGameKey) {
                    gameKey = pGameKey;
                }

                public void run() {
                    this_.iabSyncStatus_ = IAP_STATUS.IAP_RUNNING;
                    Log.d("InAppPurchases", "Product sync running.");

                    // The listener may run off the UI thread. It stores the inventory before
                    // posting SUCCESS, so a caller that sees SUCCESS can read the products.
                    this_.iabHelper_.queryInventoryAsync(true, gameKey, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if(result.isFailure() || this_.iabHelper_ == null) {
                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabSyncStatus_ = IAP_STATUS.IAP_ERROR;
                                            Log.d("InAppPurchases", "Product sync error.");
                                        }
                                    });
                                }
                            } else {
                                this_.products_ = inventory;

                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabSyncStatus_ = IAP_STATUS.IAP_SUCCESS;
                                            Log.d("InAppPurchases", "Product sync success.");
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            this_.runOnUiThread(new OneShotTask(p_gameKey));
        }
    }

    public static int GetSyncIapProductsStatus() {
        if(this_ != null && this_.iabSyncStatus_ != null) {
            return this_.iabSyncStatus_.getValue();
        }

        return -1;
    }

    public static void SetSyncIapProductsStatus(int value) {
        if(this_ != null) {
            this_.iabSyncStatus_ = getEnumByValue(value);
        }
    }

    /**
     * Returns one map per SKU in the synced inventory, or an empty list before any successful
     * sync. Owned items fill payload and orderId from their purchase and set owned to "true"; the
     * rest get "", "false" and "".
     */
    public static List<Map<String, String>> GetIapProducts() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        if(this_ != null && this_.products_ != null) {
            List<String> skus = this_.products_.getAllSkus();

            for(String skuI : skus) {
                Map<String, String> product = new HashMap<>();
                SkuDetails skuDetails = this_.products_.getSkuDetails(skuI);
                Purchase skuPurchase = this_.products_.getPurchase(skuI);

                product.put("title", skuDetails.getTitle());
                product.put("id", skuDetails.getSku());
                product.put("description", skuDetails.getDescription());
                product.put("price", skuDetails.getPrice());
                // The "currency" key carries the value of getLocale.
                product.put("currency", skuDetails.getLocale());
                product.put("priceInMicros", skuDetails.getPriceInMicros());

                if(skuPurchase != null) {
                    product.put("payload", skuPurchase.getDeveloperPayload());
                    product.put("owned", "true");
                    product.put("orderId", skuPurchase.getOrderId());
                } else {
                    product.put("payload", "");
                    product.put("owned", "false");
                    product.put("orderId", "");
                }

                result.add(product);
            }
        }

        return result;
    }

    /**
     * Returns the same keys as one entry of GetIapProducts. Before a sync, every value is "",
     * owned included, and the priceInMicros key is missing.
     */
    public static Map<String, String> GetIapProduct(String id) {
        Map<String, String> result = new HashMap<>();

        if(this_ != null && this_.products_ != null) {
            SkuDetails skuDetails = this_.products_.getSkuDetails(id);
            Purchase skuPurchase = this_.products_.getPurchase(id);

            result.put("title", skuDetails.getTitle());
            result.put("id", skuDetails.getSku());
            result.put("description", skuDetails.getDescription());
            result.put("price", skuDetails.getPrice());
            result.put("currency", skuDetails.getLocale());
            result.put("priceInMicros", skuDetails.getPriceInMicros());

            if(skuPurchase != null) {
                result.put("payload", skuPurchase.getDeveloperPayload());
                result.put("owned", "true");
                result.put("orderId", skuPurchase.getOrderId());
            } else {
                result.put("payload", "");
                result.put("owned", "false");
                result.put("orderId", "");
            }

        } else {
            result.put("title", "");
            result.put("id", "");
            result.put("description", "");
            result.put("price", "");
            result.put("currency", "");
            result.put("owned", "");
            result.put("payload", "");
            result.put("orderId", "");
        }

        return result;
    }

    /**
     * Looks the purchase up in the local inventory and passes it to consumeAsync even when none is
     * found, which is only logged. On success the returned purchase is stored back with
     * addPurchase and the status becomes SUCCESS; otherwise it becomes ERROR.
     */
    public static void ConsumeIapProduct(String id) {
        if(this_ != null && this_.iabHelper_ != null && this_.products_ != null) {
            class OneShotTask implements Runnable {
                String id;

                OneShotTask(String pId) {
                    id = pId;
                }

                public void run() {
                    this_.iabConsumeStatus_ = IAP_STATUS.IAP_RUNNING;

                    Purchase purchase = this_.products_.getPurchase(id);
                    Log.d("InAppPurchases", "Consume running for " + id);

                    if(purchase == null) {
                        Log.d("InAppPurchases", "Consume running. PURCHASE NULL");
                    } else {
                        Log.d("InAppPurchases", "Consume running for purchase with id: " + purchase.getSku());
                    }

                    this_.iabHelper_.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            // A helper disposed in onDestroy or a missing inventory counts as an
                            // error, as does a failed consume.
                            if(!result.isSuccess() || this_.iabHelper_ == null || this_.products_ == null) {
                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabConsumeStatus_ = IAP_STATUS.IAP_ERROR;
                                            Log.d("InAppPurchases", "Consume error.");
                                        }
                                    });
                                }
                            } else {
                                this_.products_.addPurchase(purchase);

                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabConsumeStatus_ = IAP_STATUS.IAP_SUCCESS;
                                            Log.d("InAppPurchases", "Consume success.");
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            this_.runOnUiThread(new OneShotTask(id));
        }
    }

    public static int GetConsumeIapProductStatus() {
        if(this_ != null && this_.iabConsumeStatus_ != null) {
            return this_.iabConsumeStatus_.getValue();
        }

        return -1;
    }

    public static void SetConsumeIapProductStatus(int value) {
        if(this_ != null) {
            this_.iabConsumeStatus_ = getEnumByValue(value);
        }
    }

    /**
     * Needs both the helper and a synced inventory, or it does nothing. It launches the purchase
     * screen with PURCHASE_REQUEST_CODE and the payload as developer payload; the result returns
     * through onActivityResult to the helper and then to this listener.
     */
    public static void PurchaseIapProduct(String id, String dPayload) {
        if(this_ != null && this_.iabHelper_ != null && this_.products_ != null) {
            class OneShotTask implements Runnable {
                String id;
                String payload;

                OneShotTask(String pId, String pPayload) {
                    id = pId;
                    payload = pPayload;
                }

                public void run() {
                    this_.iabPurchaseStatus_ = IAP_STATUS.IAP_RUNNING;
                    Log.d("InAppPurchases", "Purchase running.");

                    this_.iabHelper_.launchPurchaseFlow(this_, id, this_.PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if(this_.iabHelper_ != null) {
                                // -1005: purchase flow cancelled by the user
                                if(result.getResponse() == -1005) {
                                    if(this_ != null) {
                                        this_.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                this_.iabPurchaseStatus_ = IAP_STATUS.IAP_CANCEL;
                                                Log.d("InAppPurchases", "Purchase cancel.");
                                            }
                                        });
                                    }

                                    return;
                                }
                            }

                            // Reached for every result except a user cancel while the helper
                            // exists. Success adds the purchase to the local inventory before
                            // posting SUCCESS, so the products report it as owned by the time the
                            // status is read.
                            if(this_.iabHelper_ == null || result.isFailure() || this_.products_ == null) {
                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabPurchaseStatus_ = IAP_STATUS.IAP_ERROR;
                                            Log.d("InAppPurchases", "Purchase error.");
                                        }
                                    });
                                }
                            } else {
                                Log.d("InAppPurchases", "Purchase finished for " + purchase.getSku());
                                this_.products_.addPurchase(purchase);

                                if(this_ != null) {
                                    this_.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            this_.iabPurchaseStatus_ = IAP_STATUS.IAP_SUCCESS;
                                            Log.d("InAppPurchases", "Purchase success.");
                                        }
                                    });
                                }
                            }
                        }
                    }, payload);
                }
            }

            this_.runOnUiThread(new OneShotTask(id, dPayload));
        }
    }

    public static int GetPurchaseIapProductStatus() {
        if(this_ != null && this_.iabPurchaseStatus_ != null) {
            return this_.iabPurchaseStatus_.getValue();
        }

        return -1;
    }

    public static void SetPurchaseIapProductStatus(int value) {
        if(this_ != null) {
            this_.iabPurchaseStatus_ = getEnumByValue(value);
        }
    }

    /**
     * Erases the purchase only from the local inventory and contacts no store. It has no effect
     * before a sync.
     */
    public static void RemoveIapProductPurchase(String id) {
        Log.d("InAppPurchases", "RemoveIapProductPurchase with id: " + id);

        if(this_ != null && this_.products_ != null) {
            this_.products_.erasePurchase(id);
        }
    }

    /**
     * Logs the string and also writes it to a new numbered file on the sdcard, the first call to
     * number 1, the next to 2, and so on. A file with the same number is overwritten. After an
     * IOException only a warning is logged and the number is not advanced.
     */
    public static void DebugPrint(String s){
        Log.d("DebugPrint", s);

        try {
            File outputFile = new File("/sdcard/MoominJamRunLog" + this_.fileCount_ + ".txt");
            BufferedWriter outWriter = new BufferedWriter(new FileWriter(outputFile));
            try {
                outWriter.write(s);
            } finally {
                outWriter.close();
            }
            this_.fileCount_++;
        } catch (IOException e) {
            Log.w("eztt", e.getMessage(), e);
        }
    }

    /**
     * Only Wi-Fi or Ethernet counts, so mobile data returns false. The Ethernet constant is read
     * by reflection so the check still runs on API levels that lack it; there only Wi-Fi counts.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        if(connMgr != null) {
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            List<Integer> networkTypes = new ArrayList<Integer>();
            networkTypes.add(ConnectivityManager.TYPE_WIFI);
            try {
                networkTypes.add(ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null));
            } catch (NoSuchFieldException nsfe) {
            } catch (IllegalAccessException iae) {
                throw new RuntimeException(iae);
            }

            return netInfo != null && networkTypes.contains(netInfo.getType());
        }

        return false;
    }

    public String getHostIpAddress() {
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        int intaddr = wifiInfo.getIpAddress();
        int oct1 = intaddr & 0xff;
        intaddr = intaddr >>> 8;
        int oct2 = intaddr & 0xff;
        intaddr = intaddr >>> 8;
        int oct3 = intaddr & 0xff;
        intaddr = intaddr >>> 8;
        int oct4 = intaddr & 0xff;

        return Integer.toString(oct1) + "." + Integer.toString(oct2) + "." + Integer.toString(oct3) + "." + Integer.toString(oct4);
    }

    /**
     * Returns the cached address from onCreate and does not query again.
     */
    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

}
