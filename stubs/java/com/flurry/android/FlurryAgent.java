// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent): only logs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Unlike Flurry, init and logEvent only write to logcat while logging is on, and nothing is sent.
 */
public final class FlurryAgent {
    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (logEnabled) {
            Log.i("FlurryAgent", "init");
        }
    }

    public static void logEvent(String event) {
        if (logEnabled) {
            Log.i("FlurryAgent", "event " + event);
        }
    }

    public static void logEvent(String event, Map<String, String> params) {
        if (logEnabled) {
            Log.i("FlurryAgent", "event " + event + " " + params);
        }
    }
}
