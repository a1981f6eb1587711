package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Own vote per comment id, kept on the device: "1", "0" or "-1", null when never voted.
 */
public class CommentLikeCache {
    private final SharedPreferences prefs;

    private CommentLikeCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("comment_likes", Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences per file name, so every instance sees the same data.
     */
    public static CommentLikeCache getInstance(Context context) {
        return new CommentLikeCache(context);
    }

    public String get(String id) {
        return prefs.getString(id, null);
    }

    public void put(String id, String value) {
        prefs.edit().putString(id, value).apply();
    }
}
