package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hearted state per post id, kept on the device: "true" or "false", null when never stored.
 */
public class HeartPostCache {
    private final SharedPreferences prefs;

    private HeartPostCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("heart_posts", Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences per file name, so every instance sees the same data.
     */
    public static HeartPostCache getInstance(Context context) {
        return new HeartPostCache(context);
    }

    public String get(String id) {
        return prefs.getString(id, null);
    }

    public void put(String id, String value) {
        prefs.edit().putString(id, value).apply();
    }
}
