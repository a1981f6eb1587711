/*
 * Each call formats with String.format, then hands the message to android.util.Log at info, debug
 * or warning level.
 */
package unnamed;

import android.util.Log;

/**
 * printf-style logging under one tag.
 */
public class AppLog {
    private static final String TAG = "Honestly";

    public static void log(String format, Object... args) {
        // The string is formatted even when info output is filtered out.
        Log.i(TAG, String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
