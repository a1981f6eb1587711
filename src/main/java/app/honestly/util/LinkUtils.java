package app.honestly.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import app.honestly.WebActivity;

/**
 * Makes the web addresses in a text clickable and opens links in the in-app browser.
 */
public class LinkUtils {

    public interface LinkClickListener {
        void onLinkClick(String url);

        void onPlainClick();
    }

    /**
     * Turns the web addresses of text (or, when text is null, of the view's current text) into
     * link spans, sets the result on the view and routes taps: a tap on a link goes to
     * onLinkClick, any other tap on the view to onPlainClick. Spans already in text stay.
     */
    public static void linkify(TextView view, final LinkClickListener listener, Spannable text) {
        Spannable spannable = text != null ? text : Spannable.Factory.getInstance().newSpannable(view.getText());
        Linkify.addLinks(spannable, Linkify.WEB_URLS);

        // The view's own click follows every tap, a tap on a link included; the time of the last
        // link tap keeps that click from counting as a plain one (-1000: no link tapped yet).
        final long[] lastLinkClick = {-1000};
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            final String url = span.getURL();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    lastLinkClick[0] = SystemClock.uptimeMillis();
                    listener.onLinkClick(url);
                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), spannable.getSpanFlags(span));
            spannable.removeSpan(span);
        }

        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.uptimeMillis() - lastLinkClick[0] > 500) {
                    listener.onPlainClick();
                }
            }
        });
    }

    /**
     * Opens the url in WebActivity.
     */
    public static void openLink(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
