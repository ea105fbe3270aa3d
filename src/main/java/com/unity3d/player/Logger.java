package com.unity3d.player;

import android.util.Log;

public class Logger {

    /**
     * Logs at debug level. A tag that is not a String is named by its class.
     */
    public static void d(Object tag, String msg) {
        Log.d(tag instanceof String ? (String) tag : tag.getClass().getName(), msg);
    }
}
