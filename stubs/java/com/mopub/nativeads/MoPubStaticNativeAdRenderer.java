// Stand-in for the MoPub SDK (com.mopub.nativeads): draws a StaticNativeAd into the ViewBinder's layout; images are
// set from their URI (no image download).
package com.mopub.nativeads;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer<StaticNativeAd> {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, StaticNativeAd ad) {
        // The privacy information icon view is never filled here, unlike the MoPub renderer, which
        // sets that icon when rendering.
        setText(view, viewBinder.titleId, ad.getTitle());
        setText(view, viewBinder.textId, ad.getText());
        setText(view, viewBinder.callToActionId, ad.getCallToAction());
        setImage(view, viewBinder.mainImageId, ad.getMainImageUrl());
        setImage(view, viewBinder.iconImageId, ad.getIconImageUrl());
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return nativeAd instanceof StaticNativeAd;
    }

    private static void setText(View view, int id, String text) {
        View textView = view.findViewById(id);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(text);
        }
    }

    private static void setImage(View view, int id, String url) {
        View imageView = view.findViewById(id);
        if (imageView instanceof ImageView) {
            ((ImageView) imageView).setImageURI(url == null || url.length() == 0 ? null : Uri.parse(url));
        }
    }
}
