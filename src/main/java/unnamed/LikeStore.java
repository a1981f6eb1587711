package unnamed;

import android.content.Context;

/**
 * Liked state per post id, kept on the device: "true" or "false", null when never stored.
 */
public class LikeStore extends DeviceStore {
    private LikeStore(Context context) {
        super(context, "likes");
    }

    public static LikeStore getInstance(Context context) {
        return new LikeStore(context);
    }
}
