/*
 * Thin static wrappers with no state; each call forwards the event name, and the optional string
 * map, straight to one analytics library.
 */
package unnamed;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;

import java.util.Map;

/**
 * Usage events. logEvent goes to Flurry; trackEvent goes to Parse Analytics on the backend.
 */
public class Analytics {

    public static void logEvent(Context context, String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void trackEvent(Context context, String event) {
        ParseAnalytics.trackEventInBackground(event);
    }

    /**
     * trackEventInBackground sends without blocking the caller; dimensions are string key-value
     * pairs.
     */
    public static void trackEvent(Context context, String event, Map<String, String> dimensions) {
        ParseAnalytics.trackEventInBackground(event, dimensions);
    }
}
