// Stand-in for SwipeBack (com.hannesdorfmann.swipeback.transformer): callbacks while the swipe back view opens.
package com.hannesdorfmann.swipeback.transformer;

import android.app.Activity;
import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

public interface SwipeBackTransformer {

    void onSwipeBackViewCreated(SwipeBack swipeBack, Activity activity, View swipeBackView);

    void onSwipeBackCompleted(SwipeBack swipeBack, Activity activity);

    void onSwipeBackReseted(SwipeBack swipeBack, Activity activity);

    void onSwiping(SwipeBack swipeBack, float openRatio, int pixelOffset);
}
