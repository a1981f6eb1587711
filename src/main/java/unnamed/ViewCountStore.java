package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How often this device has opened each post, by post id; 0 when never.
 */
public class ViewCountStore {
    private final SharedPreferences prefs;

    private ViewCountStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("view_counts", Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences per file name, so every instance sees the same data.
     */
    public static ViewCountStore getInstance(Context context) {
        return new ViewCountStore(context);
    }

    public int getCount(String postId) {
        return prefs.getInt(postId, 0);
    }

    public void setViewCount(String postId, int count) {
        prefs.edit().putInt(postId, count).apply();
    }
}
