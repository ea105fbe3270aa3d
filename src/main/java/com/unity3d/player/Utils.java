/*
 * Converts between pixels and density-independent pixels using the display metrics of the given
 * activity or context.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * Screen width in dp.
     */
    public static float getScreenWidthDpi(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    /**
     * dp to px, rounded.
     */
    public static int dip2px(Context context, int dp) {
        // Rounds to the nearest pixel: 20 dp at density 1.5 gives 30 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
