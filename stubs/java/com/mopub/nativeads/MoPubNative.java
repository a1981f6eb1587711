// Stand-in for the MoPub SDK (com.mopub.nativeads): no ad server; a request answers (on the main looper) with the
// stand-in ad of MoPubCustomEventNative, drawn by the first registered renderer that supports it, or fails with
// failWith when a test sets it.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoPubNative {
    /** Stand-in only, set by tests: when not null every request fails with this code. */
    public static NativeErrorCode failWith = null;

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private Context context;
    private final String adUnitId;
    private MoPubNativeNetworkListener moPubNativeNetworkListener;
    private final List<MoPubAdRenderer> adRenderers = new ArrayList<MoPubAdRenderer>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener moPubNativeNetworkListener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.moPubNativeNetworkListener = moPubNativeNetworkListener;
    }

    public void registerAdRenderer(MoPubAdRenderer moPubAdRenderer) {
        adRenderers.add(moPubAdRenderer);
    }

    public void makeRequest(RequestParameters requestParameters) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                if (failWith != null) {
                    moPubNativeNetworkListener.onNativeFail(failWith);
                    return;
                }
                new MoPubCustomEventNative().loadNativeAd(context, new CustomEventNative.CustomEventNativeListener() {
                    @Override
                    public void onNativeAdLoaded(BaseNativeAd nativeAd) {
                        for (MoPubAdRenderer renderer : adRenderers) {
                            if (renderer.supports(nativeAd)) {
                                moPubNativeNetworkListener.onNativeLoad(new NativeAd(nativeAd, renderer));
                                return;
                            }
                        }
                        moPubNativeNetworkListener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
                    }

                    @Override
                    public void onNativeAdFailed(NativeErrorCode errorCode) {
                        moPubNativeNetworkListener.onNativeFail(errorCode);
                    }
                }, new HashMap<String, Object>(), new HashMap<String, String>());
            }
        });
    }

    public void destroy() {
        context = null;
        handler.removeCallbacksAndMessages(null);
    }
}
