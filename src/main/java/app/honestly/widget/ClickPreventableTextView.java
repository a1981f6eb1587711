package app.honestly.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView that drops its ordinary click when the tap ended on a clickable span (a link or a
 * floor reference), so that only the span handles that tap.
 */
public class ClickPreventableTextView extends TextView {
    private boolean preventClick;

    public ClickPreventableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Decided before super runs, because super queues the click on ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            preventClick = isOnClickableSpan(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (preventClick) {
            preventClick = false;
            return true;
        }
        return super.performClick();
    }

    private boolean isOnClickableSpan(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return false;
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        return ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class).length > 0;
    }
}
