package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts spacing pixels between the rows of a list; optionally also above the first row and below
 * the last one.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final boolean gapAbove;
    private final boolean gapBelow;

    public SpacingItemDecoration(int spacing) {
        this(spacing, false, false);
    }

    /**
     * withGaps puts the spacing above the first row and below the last one too.
     */
    public SpacingItemDecoration(int spacing, boolean withGaps) {
        this(spacing, withGaps, withGaps);
    }

    public SpacingItemDecoration(int spacing, boolean gapAbove, boolean gapBelow) {
        this.spacing = spacing;
        this.gapAbove = gapAbove;
        this.gapBelow = gapBelow;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position > 0 || gapAbove) {
            outRect.top = spacing;
        }
        if (gapBelow && position == state.getItemCount() - 1) {
            outRect.bottom = spacing;
        }
    }
}
