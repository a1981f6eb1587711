// Stand-in for SwipeBack (com.hannesdorfmann.swipeback.transformer): a completed swipe goes back; no animation.
package com.hannesdorfmann.swipeback.transformer;

import android.app.Activity;
import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

public class DefaultSwipeBackTransformer implements SwipeBackTransformer {

    @Override
    public void onSwipeBackViewCreated(SwipeBack swipeBack, Activity activity, View swipeBackView) {
    }

    @Override
    public void onSwipeBackCompleted(SwipeBack swipeBack, Activity activity) {
        activity.onBackPressed();
    }

    @Override
    public void onSwipeBackReseted(SwipeBack swipeBack, Activity activity) {
    }

    @Override
    public void onSwiping(SwipeBack swipeBack, float openRatio, int pixelOffset) {
    }
}
