package unnamed;

import android.content.Context;

/**
 * Comments this user reported, by comment id: "true", null when not reported.
 */
public class FlagCommentCache extends DeviceStore {
    private FlagCommentCache(Context context) {
        super(context, "flag_comments");
    }

    public static FlagCommentCache getInstance(Context context) {
        return new FlagCommentCache(context);
    }
}
