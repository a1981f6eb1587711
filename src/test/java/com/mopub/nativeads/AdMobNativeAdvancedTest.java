/*
 * Tests the AdMob native adapter the way MoPub drives a custom native network. load() calls
 * loadNativeAd with a listener that records each outcome in events. A loaded ad is wrapped in a
 * NativeAd whose event listener adds "impression" and "click". The main looper is then idled so
 * the callbacks run before the assertions. AdLoader's static fields let a test force a failure and
 * reach the last ad listener.
 */
package com.mopub.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.honestly.AppRun;

/** AdMobNativeAdvanced as MoPub calls a custom native network (nothing in the app names it; the MoPub
 *  dashboard would), with the Google Mobile Ads stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class AdMobNativeAdvancedTest extends AppRun {
    /**
     * Holds, in order, the loaded ad and then "impression" and "click", or a NativeErrorCode.
     * JUnit makes a new instance for each test, so it starts empty.
     */
    private final List<Object> events = new ArrayList<>();

    @After
    public void adsServeAgain() {
        // failWith is static, so without this reset a forced failure would carry over into later
        // tests.
        AdLoader.failWith = null;
    }

    /** Loads as MoPubNative does: a loaded ad is wrapped in a NativeAd whose event listener is the app's. */
    private void load(Map<String, String> serverExtras) {
        // Local extras are an empty map; the ad unit id reaches the adapter only through
        // serverExtras.
        new AdMobNativeAdvanced().loadNativeAd(RuntimeEnvironment.getApplication(), new CustomEventNative.CustomEventNativeListener() {
            @Override
            public void onNativeAdLoaded(BaseNativeAd ad) {
                events.add(ad);
                // The layout id is 0; no view is rendered in these tests, and the renderer is
                // there only so that NativeAd can be built.
                new NativeAd(ad, new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(0).build()))
                        .setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                            @Override
                            public void onImpression(View view) {
                                events.add("impression");
                            }

                            @Override
                            public void onClick(View view) {
                                events.add("click");
                            }
                        });
            }

            @Override
            public void onNativeAdFailed(NativeErrorCode errorCode) {
                events.add(errorCode);
            }
        }, new HashMap<String, Object>(), serverExtras);
        // Runs the callbacks posted to the main looper, so events is complete when load returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAppInstallAdIsCopiedIntoAStaticAdImpressedAtOnceAndClickedWhenOpened() {
        load(Collections.singletonMap("adUnitId", "unit"));
        StaticNativeAd ad = (StaticNativeAd) events.get(0);
        // The impression follows the ad straight away, with no view ever shown.
        assertEquals(Arrays.asList(ad, "impression"), events);
        assertEquals("Stand-in app", ad.getTitle());
        assertEquals("An app-install ad from the Google Mobile Ads stand-in.", ad.getText());
        assertEquals("Install", ad.getCallToAction());
        assertEquals("android.resource://android/drawable/sym_def_app_icon", ad.getIconImageUrl());
        assertTrue(ad.getExtra("NativeAppInstallAd") instanceof NativeAppInstallAd);

        // Opening the ad through the loader's last ad listener is reported as a click.
        AdLoader.lastAdListener.onAdOpened();
        assertEquals(Arrays.asList(ad, "impression", "click"), events);
    }

    @Test
    public void aFailedLoadAndAMissingAdUnitAreReportedAsFailures() {
        // Failure code 3 from the loader is reported as UNSPECIFIED.
        AdLoader.failWith = 3;
        load(Collections.singletonMap("adUnitId", "unit"));
        assertEquals(Arrays.<Object>asList(NativeErrorCode.UNSPECIFIED), events);

        events.clear();
        // An empty ad unit id is reported as NATIVE_ADAPTER_CONFIGURATION_ERROR.
        load(Collections.singletonMap("adUnitId", ""));
        assertEquals(Arrays.<Object>asList(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR), events);
    }
}
