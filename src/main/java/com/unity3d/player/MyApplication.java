package com.unity3d.player;

import android.app.Application;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowManager;

public class MyApplication extends Application {

    public static MyApplication myApplication;

    /**
     * Wall-clock milliseconds when a full-screen ad last closed.
     */
    public static long lastSplashShowTs;

    /**
     * Height in px of the display cut-out at the top, so a banner there sits below it.
     */
    public int notchHeight = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getCutout();
            if (cutout != null) {
                notchHeight = cutout.getSafeInsetTop();
            }
        }
    }
}
