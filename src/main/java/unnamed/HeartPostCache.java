package unnamed;

import android.content.Context;

/**
 * Hearted state per post id, kept on the device: "true" or "false", null when never stored.
 */
public class HeartPostCache extends DeviceStore {
    private HeartPostCache(Context context) {
        super(context, "heart_posts");
    }

    public static HeartPostCache getInstance(Context context) {
        return new HeartPostCache(context);
    }
}
