package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Liked state per post id, kept on the device: "true" or "false", null when never stored.
 */
public class LikeStore {
    private final SharedPreferences prefs;

    private LikeStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("likes", Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences per file name, so every instance sees the same data.
     */
    public static LikeStore getInstance(Context context) {
        return new LikeStore(context);
    }

    public String get(String id) {
        return prefs.getString(id, null);
    }

    public void put(String id, String value) {
        prefs.edit().putString(id, value).apply();
    }
}
