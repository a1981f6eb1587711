// Stand-in for MoPub's Facebook Audience Network renderer (com.mopub.nativeads.FacebookAdRenderer): supports only
// Facebook ads, which the stand-ins never load; it inflates the ViewBinder's layout and fills nothing.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.MediaViewListener;

public class FacebookAdRenderer implements MoPubAdRenderer<FacebookNative.FacebookVideoEnabledNativeAd> {
    private final ViewBinder viewBinder;
    private final MediaViewListener mediaViewListener;

    public FacebookAdRenderer(ViewBinder viewBinder, MediaViewListener mediaViewListener) {
        this.viewBinder = viewBinder;
        this.mediaViewListener = mediaViewListener;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, FacebookNative.FacebookVideoEnabledNativeAd ad) {
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        return nativeAd instanceof FacebookNative.FacebookVideoEnabledNativeAd;
    }
}
