package com.unity3d.player;

import android.content.Context;

public class SharedPreferencesUtils {

    /**
     * The value stored under key in the preferences file, false when absent.
     */
    public static boolean getBoolean(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
