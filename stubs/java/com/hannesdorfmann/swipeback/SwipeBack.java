// Stand-in for SwipeBack (com.hannesdorfmann.swipeback): sets the activity's content view; the swipe gesture is not
// tracked, so the swipe back view and transformer are only kept.
package com.hannesdorfmann.swipeback;

import android.app.Activity;

import com.hannesdorfmann.swipeback.transformer.DefaultSwipeBackTransformer;
import com.hannesdorfmann.swipeback.transformer.SwipeBackTransformer;

/**
 * setContentView passes the layout straight to the activity, so no swipe container wraps the
 * content, and the stored view, transformer, size, overlay and divider settings never take effect,
 * unlike the library.
 */
public class SwipeBack {
    private final Activity activity;
    private final Position position;
    private SwipeBackTransformer swipeBackTransformer = new DefaultSwipeBackTransformer();
    private int swipeBackViewLayout;
    private boolean drawOverlay;
    private boolean dividerEnabled;
    private int size;

    private SwipeBack(Activity activity, Position position) {
        this.activity = activity;
        this.position = position;
    }

    public static SwipeBack attach(Activity activity, Position position) {
        return new SwipeBack(activity, position);
    }

    public SwipeBack setContentView(int layoutResId) {
        activity.setContentView(layoutResId);
        return this;
    }

    public SwipeBack setSwipeBackView(int layoutResId) {
        swipeBackViewLayout = layoutResId;
        return this;
    }

    public SwipeBack setSwipeBackTransformer(SwipeBackTransformer transformer) {
        swipeBackTransformer = transformer;
        return this;
    }

    public SwipeBack setDrawOverlay(boolean drawOverlay) {
        this.drawOverlay = drawOverlay;
        return this;
    }

    public SwipeBack setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
        return this;
    }

    public SwipeBack setSize(int size) {
        this.size = size;
        return this;
    }
}
