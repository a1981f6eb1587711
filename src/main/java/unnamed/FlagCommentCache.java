package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Comments this user reported, by comment id: "true", null when not reported.
 */
public class FlagCommentCache {
    private final SharedPreferences prefs;

    private FlagCommentCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("flag_comments", Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences per file name, so every instance sees the same data.
     */
    public static FlagCommentCache getInstance(Context context) {
        return new FlagCommentCache(context);
    }

    public String get(String id) {
        return prefs.getString(id, null);
    }

    public void put(String id, String value) {
        prefs.edit().putString(id, value).apply();
    }
}
