// Stand-in for the MoPub SDK (com.mopub.nativeads): MoPub's own network; with no ad server it loads one plain
// stand-in ad. Its view reports an impression when attached to a window and a click when any part is clicked.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * The extras are ignored, and the ad is reported loaded synchronously with no images fetched,
 * whereas MoPub parses the ad from the server response. MoPub also counts an impression only after
 * a visibility check. Here the impressionRecorded flag allows one impression per ad object, even
 * if it is prepared on several views.
 */
public class MoPubCustomEventNative extends CustomEventNative {

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                Map<String, Object> localExtras, Map<String, String> serverExtras) {
        MoPubStaticNativeAd ad = new MoPubStaticNativeAd();
        ad.setTitle("Stand-in ad");
        ad.setText("A native ad from the MoPub stand-in.");
        ad.setCallToAction("Learn more");
        ad.setIconImageUrl("android.resource://" + context.getPackageName() + "/" + android.R.drawable.sym_def_app_icon);
        ad.setPrivacyInformationIconClickThroughUrl("https://www.mopub.com/optout");
        customEventNativeListener.onNativeAdLoaded(ad);
    }

    static class MoPubStaticNativeAd extends StaticNativeAd {
        private boolean impressionRecorded;

        @Override
        public void prepare(View view) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!impressionRecorded) {
                        impressionRecorded = true;
                        notifyAdImpressed();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            setOnClickListener(view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAdClicked();
                }
            });
        }

        @Override
        public void clear(View view) {
            setOnClickListener(view, null);
        }

        private static void setOnClickListener(View view, View.OnClickListener listener) {
            view.setOnClickListener(listener);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    setOnClickListener(group.getChildAt(i), listener);
                }
            }
        }
    }
}
