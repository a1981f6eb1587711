// Stand-in for Crashlytics (com.crashlytics.android): reports go to android.util.Log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    /**
     * Real Crashlytics attaches the key to later crash reports; this stub only logs it.
     */
    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }
}
