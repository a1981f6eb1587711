// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no network; a load answers (on the main looper) with a
// plain stand-in app-install ad, or fails with failWith when a test sets it.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

public class AdLoader {
    /** Stand-in only, set by tests: when not null every load fails with this error code. */
    public static Integer failWith = null;
    /** Stand-in only, read by tests: the listener of the last loader that loaded, told onAdOpened when its ad is
     *  clicked (the stand-in has no ad view to click). */
    public static AdListener lastAdListener = null;

    private final Context context;
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        appInstallAdLoadedListener = builder.appInstallAdLoadedListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest adRequest) {
        lastAdListener = adListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failWith != null) {
                    if (adListener != null) adListener.onAdFailedToLoad(failWith);
                } else if (appInstallAdLoadedListener != null) {
                    appInstallAdLoadedListener.onAppInstallAdLoaded(new StandInAppInstallAd());
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    private static class StandInAppInstallAd extends NativeAppInstallAd {

        @Override
        public CharSequence getHeadline() {
            return "Stand-in app";
        }

        @Override
        public CharSequence getBody() {
            return "An app-install ad from the Google Mobile Ads stand-in.";
        }

        @Override
        public NativeAd.Image getIcon() {
            return new NativeAd.Image() {
                @Override
                public Uri getUri() {
                    return Uri.parse("android.resource://android/drawable/sym_def_app_icon");
                }
            };
        }

        @Override
        public CharSequence getCallToAction() {
            return "Install";
        }
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
