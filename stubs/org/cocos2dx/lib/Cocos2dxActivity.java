/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which is not rebuilt here. Like the engine,
 * it loads the native library that the manifest names as android.app.lib_name and shows the game
 * in mFrameLayout; the engine's GL view is left out.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The layout stays empty here, whereas the engine adds its GL surface view to it.
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }
}
