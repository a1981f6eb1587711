/*
 * TextView that cuts its own text to the max line count when it draws, tints the ellipsis and
 * passes the result to LinkUtils.linkify. Link taps and plain taps are reported through
 * ClickCallback. fullText holds the last text set from outside. The programmaticChange flag marks
 * the view's own setText calls so that truncated copies never replace fullText. Recalculation
 * happens in onDraw only when setMaxLines has marked the view stale. Ellipsize listeners hear only
 * when the truncated state flips. The platform's own ellipsizing is switched off and the public
 * setter ignored.
 */
package app.honestly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import app.honestly.util.LinkUtils;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
    /**
     * Each listener is told the new state only when applyEllipsis changes it.
     */
    private final List<EllipsizeListener> ellipsisListeners = new ArrayList<EllipsizeListener>();
    /**
     * Appended after the cut. Its length also marks where the tint span starts.
     */
    private String ellipsis = "...";
    private boolean isEllipsized;
    private boolean isStale;
    private boolean programmaticChange;
    private String fullText;
    /**
     * -1 means no limit, and applyEllipsis then leaves the text whole. Initialised from super,
     * because the super constructor has already applied the layout's maxLines through the setter.
     */
    private int maxLinesLimit = super.getMaxLines();
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private ClickCallback clickCallback;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setEllipsis(String ellipsis) {
        this.ellipsis = ellipsis;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLinesLimit = maxLines;
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        return maxLinesLimit;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // The view's own truncated or linked copies leave the full text as it was.
        if (!programmaticChange) {
            fullText = text.toString();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Calls super directly to get past this class's no-op setEllipsize, turning platform
            // ellipsizing off so only the cut computed here applies.
            super.setEllipsize(null);
            if (applyEllipsis()) {
                // Set before linkify, so any text change made while linkifying leaves fullText
                // untouched.
                programmaticChange = true;
                String finalText = getText().toString();
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(finalText);
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#AAAAAA")); // Span to set text color
                // The tint covers the last ellipsis.length() characters. For example, "Hello
                // wor..." has length 12 and the ellipsis has length 3, so the tint runs from 9 to
                // 12.
                spannable.setSpan(fcs, finalText.length() - ellipsis.length(), finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                LinkUtils.linkify(this, new LinkUtils.LinkClickListener() {
                    @Override
                    public void onLinkClick(String url) {
                        if(clickCallback != null) {
                            clickCallback.onLinkClick(url);
                        }
                    }

                    @Override
                    public void onPlainClick() {
                        if(clickCallback != null) {
                            clickCallback.onEllipsisClick();
                        }
                    }
                }, spannable);
            } else {
                programmaticChange = true;
                // Without truncation no spannable is passed, but taps are still routed to the same
                // callbacks.
                LinkUtils.linkify(this, new LinkUtils.LinkClickListener() {
                    @Override
                    public void onLinkClick(String url) {
                        if(clickCallback != null) {
                            clickCallback.onLinkClick(url);
                        }
                    }

                    @Override
                    public void onPlainClick() {
                        if(clickCallback != null) {
                            clickCallback.onEllipsisClick();
                        }
                    }
                },null);
            }

            // Cleared after both branches, so later outside text changes update fullText again.
            programmaticChange = false;
        }
        super.onDraw(canvas);
    }

    private Layout buildLayout(String workingText) {
        // Lays the text out at the content width with the view's paint and spacing, so its line
        // count matches what the view would show.
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
    }

    private boolean applyEllipsis() {
        int maxLines = getMaxLines();
        boolean ellipsized = false;
        String workingText = fullText;

        if (maxLines != -1) {
            Layout layout = buildLayout(workingText);

            if (layout.getLineCount() > maxLines) {
                // maxLines is set and working text was truncated, therefore
                // we're already ellipsized
                int lastLine = Math.max(0, maxLines - 1);
                while (lastLine > 0
                        && layout.getLineStart(lastLine) == layout
                        .getLineVisibleEnd(lastLine)) {
                    lastLine--;
                }

                // Measure the ellipsis text to see how much space we have
                // available
                float availableWidth = layout.getWidth();
                String space = "_____";
                float ellipsisWidth =
                        Layout.getDesiredWidth(ellipsis + space, getPaint());
                // Reserves room for the ellipsis plus the extra padding string, clamped at 0 for
                // very narrow views.
                availableWidth = Math.max(0, availableWidth - ellipsisWidth);

                int startOffset;

                try {
                    startOffset = layout.getOffsetForHorizontal(lastLine,
                            availableWidth);
                } catch (Exception e) {
                    // Integer.MAX_VALUE makes the Math.min below fall back to the line's visible
                    // end.
                    startOffset = Integer.MAX_VALUE;
                }

                int endOffset = layout.getLineVisibleEnd(lastLine);

                // Truncate at the measured offset and append the ellipsis
                workingText =
                        workingText.subSequence(0, Math.min(endOffset, startOffset))
                                .toString() + ellipsis;

                ellipsized = true;
            }
        }

        // String.equals against a CharSequence matches only when getText returns a String with the
        // same content.
        boolean textChanged = !workingText.equals(getText());
        if (textChanged) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                // The finally block resets the flag even if setText throws, so later outside
                // changes still reach fullText.
                programmaticChange = false;
            }
        }
        // Once cleared, onDraw skips recalculation until setMaxLines marks the view stale again.
        isStale = false;
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsisListeners) {
                listener.onEllipsisChanged(ellipsized);
            }
        }
        return ellipsized;
    }


    /**
     * Public calls are ignored. onDraw uses super.setEllipsize to reach the platform setter.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    public interface EllipsizeListener {
        void onEllipsisChanged(boolean ellipsized);
    }

    public interface ClickCallback {
        /**
         * Receives taps on the text that do not hit a link, whether or not the text was truncated.
         */
        void onEllipsisClick();

        void onLinkClick(String url);
    }
}
