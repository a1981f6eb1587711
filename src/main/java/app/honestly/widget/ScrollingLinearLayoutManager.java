/*
 * Smooth scrolls in a RecyclerView get a LinearSmoothScroller whose time per step is capped, so a
 * jump to a distant item stays quick; layout itself is plain LinearLayoutManager behaviour.
 */
package app.honestly.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scrolls are quick however far the target is: each scroll step
 * takes at most maxScrollDuration ms.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    private final int maxScrollDuration = 500;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                // The base time grows with the distance dx, so long distances hit the cap: a base
                // of 1200 ms becomes 500, while 200 ms stays 200.
                return Math.min(maxScrollDuration, super.calculateTimeForScrolling(dx));
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
