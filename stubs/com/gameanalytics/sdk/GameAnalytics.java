/*
 * Stand-in for the GameAnalytics SDK, which no registry serves: it logs each design event.
 */
package com.gameanalytics.sdk;

import android.util.Log;

public class GameAnalytics {

    public static void addDesignEvent(String eventId) {
        Log.d("GameAnalytics", "addDesignEvent " + eventId);
    }
}
