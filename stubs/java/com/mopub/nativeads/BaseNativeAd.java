// Stand-in for the MoPub SDK (com.mopub.nativeads): an ad from one network, reporting impressions and clicks upwards.
package com.mopub.nativeads;

import android.view.View;

/**
 * Unlike MoPub's class, it keeps no impression or click tracker URLs, so notifications only reach
 * the listener.
 */
public abstract class BaseNativeAd {

    interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private NativeEventListener nativeEventListener;

    void setNativeEventListener(NativeEventListener nativeEventListener) {
        this.nativeEventListener = nativeEventListener;
    }

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();

    protected final void notifyAdImpressed() {
        if (nativeEventListener != null) nativeEventListener.onAdImpressed();
    }

    protected final void notifyAdClicked() {
        if (nativeEventListener != null) nativeEventListener.onAdClicked();
    }
}
