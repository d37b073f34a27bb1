/*
 * Logs each event at info level under the tag GoogleTracker, joining category, action and label
 * with " / "; the context is not used.
 */
package com.lanlarix.Activity;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the analytics service, which can't be had here: each event is recorded in the
 * log.
 */
public class GoogleTracker {

    public static void sendEvent(Context context, String category, String action, String label) {
        Log.i("GoogleTracker", category + " / " + action + " / " + label);
    }
}
