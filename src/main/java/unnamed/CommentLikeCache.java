package unnamed;

import android.content.Context;

/**
 * Own vote per comment id, kept on the device: "1", "0" or "-1", null when never voted.
 */
public class CommentLikeCache extends DeviceStore {
    private CommentLikeCache(Context context) {
        super(context, "comment_likes");
    }

    public static CommentLikeCache getInstance(Context context) {
        return new CommentLikeCache(context);
    }
}
