package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A one-time coach mark: darkens the screen except for the anchor view and shows a hint layout
 * at a place the listener picks. A tap anywhere removes it.
 */
public class HighlightView {
    private static final int MASK_COLOR = 0xCC000000;

    private final Activity activity;
    private View anchor;
    private int hintLayout;
    private HighlightListener listener;

    public interface HighlightListener {
        /**
         * rightMargin and bottomMargin are the distances from the anchor's right and bottom edges
         * to those of the screen, anchorRect the anchor's place on it.
         */
        void adjustParams(float rightMargin, float bottomMargin, RectF anchorRect, HighlightParams params);
    }

    public static class HighlightParams {
        /**
         * Distance from the bottom of the screen to the bottom of the hint.
         */
        public float offset;
    }

    public HighlightView(Activity activity) {
        this.activity = activity;
    }

    public HighlightView show(View anchor, int hintLayout, HighlightListener listener) {
        this.anchor = anchor;
        this.hintLayout = hintLayout;
        this.listener = listener;
        return this;
    }

    /**
     * Adds the overlay once the anchor has been laid out.
     */
    public void start() {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root.post(new Runnable() {
            @Override
            public void run() {
                int[] rootPos = new int[2];
                int[] anchorPos = new int[2];
                root.getLocationInWindow(rootPos);
                anchor.getLocationInWindow(anchorPos);
                float left = anchorPos[0] - rootPos[0];
                float top = anchorPos[1] - rootPos[1];
                RectF anchorRect = new RectF(left, top, left + anchor.getWidth(), top + anchor.getHeight());

                HighlightParams params = new HighlightParams();
                listener.adjustParams(root.getWidth() - anchorRect.right, root.getHeight() - anchorRect.bottom, anchorRect, params);

                final Mask mask = new Mask(activity, anchorRect);
                View hint = LayoutInflater.from(activity).inflate(hintLayout, mask, false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                lp.bottomMargin = (int) params.offset;
                mask.addView(hint, lp);
                mask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        root.removeView(mask);
                    }
                });
                root.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * The dark layer with a clear hole where the anchor is.
     */
    private static class Mask extends FrameLayout {
        private final RectF hole;
        private final Paint clear = new Paint();

        Mask(Context context, RectF hole) {
            super(context);
            this.hole = hole;
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(MASK_COLOR);
            canvas.drawRect(hole, clear);
        }
    }
}
