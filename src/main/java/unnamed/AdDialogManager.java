/*
 * Loads a native ad through MoPub, with Facebook and MoPub static renderers, into a full-screen
 * layout drawn at random for each request, and shows the rendered view in a non-cancelable dialog.
 * loadAd starts a request through a fresh NativeAdLoader. Its listener either stores the rendered
 * view in adView, records the layout in useSecretLayout, sets adReady and calls the AdCallback,
 * or, on failure, schedules loadAd again through the Handler. showDialog or showDialogInContext
 * then puts adView in the dialog, wires the close control that matches the layout and clears
 * adReady.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.honestly.MyApplication;
import app.honestly.R;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.MediaViewListener;
import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.FacebookNative;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.squareup.picasso.Picasso;

import java.util.EnumSet;

public class AdDialogManager {
    /**
     * The most recently loaded and rendered ad view; it stays null until a request succeeds, and
     * both show methods do nothing while it is null.
     */
    View adView;
    /**
     * loadAd resets this to false right after sending a request.
     */
    public Boolean adRequested = false;
    /**
     * The MoPubNative of the latest request.
     */
    MoPubNative moPubNative= null;
    String adUnitId = null;
    Dialog dialog = null;
    /**
     * Set true in onNativeLoad and set false by either show method after dialog.show().
     */
    public Boolean adReady = false;
    MediaViewListener mediaViewListener;
    /**
     * Posted by onNativeFail with a one-minute delay; removeCallbacks on this same instance keeps
     * at most one retry pending.
     */
    Runnable retryLoadRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };
    /**
     * Made with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this manager, and that thread must have a Looper.
     */
    Handler handler = new Handler();

    /**
     * Events sent to the listener from setListener, each skipped while none is set: onAdLoaded
     * after the view is rendered and adReady is true, onAdClosed after the close control dismisses
     * the dialog, and onAdClicked on a click, before the dialog is dismissed.
     */
    public interface AdCallback {
        void onAdLoaded();
        void onAdClosed();
        void onAdClicked();
    }

    /**
     * The layout the current adView was rendered with, set with adView when its request loads and
     * read when the dialog is shown to pick the close control.
     */
    Boolean useSecretLayout = false;

    /**
     * The context is used to create and render ad views, load images and open URLs, and showDialog
     * uses it as the dialog's Activity, so it must be an Activity for showDialog to work.
     */
    public AdDialogManager(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    private Context context;
    AdCallback listener;

    public void setListener(AdCallback listener) {
        this.listener = listener;
    }

    /**
     * Holds the state of one request; the listener built in requestAd reads this instance's
     * secretLayout when the ad loads and copies it to the outer useSecretLayout.
     */
    class NativeAdLoader {
        /**
         * Chosen for this request in requestAd; a later request does not change it.
         */
        boolean secretLayout;

        public void requestAd(final String unit) {
            Log.d("debug-ads", "native ad - " + unit);
            MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(NativeAd nativeAd) {
                    adView = nativeAd.createAdView(context, null);
                    // Copied before rendering, from the loader whose binder built this view, so
                    // useSecretLayout matches the layout adView was inflated from.
                    useSecretLayout = secretLayout;
                    nativeAd.renderAdView(adView);
                    // prepare registers the view for impression and click tracking, and the event
                    // listener set next reacts to those clicks.
                    nativeAd.prepare(adView);

                    nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                        @Override
                        public void onImpression(View view) {

                        }

                        @Override
                        public void onClick(View view) {
                            // A click dismisses the dialog without calling onAdClosed; only the
                            // close control calls that.
                            if (listener != null) listener.onAdClicked();
                            if (dialog != null) dialog.dismiss();
                        }
                    });

                    // Only MoPub static ads and Facebook video-enabled ads give privacy
                    // information here; any other ad type leaves both values null and the privacy
                    // icon untouched.
                    final String privacyIconUrl, privacyUrl;

                    if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
                        privacyUrl = ((StaticNativeAd) nativeAd.getBaseNativeAd()).getPrivacyInformationIconClickThroughUrl();
                        privacyIconUrl = ((StaticNativeAd) nativeAd.getBaseNativeAd()).getPrivacyInformationIconImageUrl();
                    } else if (nativeAd.getBaseNativeAd() instanceof FacebookNative.FacebookVideoEnabledNativeAd) {
                        privacyUrl = ((FacebookNative.FacebookVideoEnabledNativeAd) nativeAd.getBaseNativeAd()).getPrivacyInformationIconClickThroughUrl();
                        privacyIconUrl = ((FacebookNative.FacebookVideoEnabledNativeAd) nativeAd.getBaseNativeAd()).getPrivacyInformationIconImageUrl();
                    } else {
                        privacyIconUrl = null;
                        privacyUrl = null;
                    }

                    if (privacyUrl != null) {
                        Log.d("debug-ads", "privacy is not null");
                        // With no icon URL, the drawable bundled with MoPub is shown instead of a
                        // downloaded icon.
                        final ImageView imageView = (ImageView) adView.findViewById(R.id.iv_privacy);
                        if (privacyIconUrl != null) Picasso.with(context).load(privacyIconUrl).into(imageView);
                        else imageView.setImageDrawable(Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(context));
                        imageView.setVisibility(View.VISIBLE);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the click-through URL with the listed URL actions, such as
                                // following a deep link or opening the in-app or native browser.
                                new UrlHandler.Builder().withSupportedUrlActions(UrlAction.IGNORE_ABOUT_SCHEME, UrlAction.OPEN_NATIVE_BROWSER, UrlAction.OPEN_IN_APP_BROWSER, UrlAction.HANDLE_SHARE_TWEET, UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK, UrlAction.FOLLOW_DEEP_LINK).build().handleUrl(context, privacyUrl);
                            }
                        });
                    } else {
                        Log.d("debug-ads", "privacy is null");
                    }

                    adReady = true;

                    if (listener != null) listener.onAdLoaded();
                }

                @Override
                public void onNativeFail(NativeErrorCode errorCode) {
                    Log.d("debug-ads", "onNativeFail - " + errorCode);
                    // Dropping any pending retry first keeps retries from piling up when several
                    // failures arrive.
                    handler.removeCallbacks(retryLoadRunnable);
                    // Retries after 60000 ms (one minute), and again after every later failure, while
                    // this is still the app's manager (the splash screen makes a new one each start).
                    if (MyApplication.adDialogManager == AdDialogManager.this) {
                        handler.postDelayed(retryLoadRunnable, DateUtils.MINUTE_IN_MILLIS);
                    }
                }

            };

            // Destroying the previous instance before replacing it keeps one MoPubNative per
            // manager.
            if (moPubNative != null) moPubNative.destroy();

            moPubNative = new MoPubNative(context, unit, moPubNativeNetworkListener);

            // The layout is drawn per request. Math.random() is in [0, 1), so with secretLayoutProbability
            // 0.25 about a quarter of requests get the alternative layout, and a ratio of 1 or
            // more always picks it.
            ViewBinder viewBinder;

            // Randomly pick the alternative layout, which has its own close button
            if (Math.random() <= MyApplication.secretLayoutProbability) {
                secretLayout = true;
                // Both binders map the same ids except the call to action, which is tv_action here
                // and tv_action_only_can_be_clicked in the standard layout.
                viewBinder = new ViewBinder.Builder(R.layout.dialog_fullscreen_native_secret)
                    .privacyInformationIconImageId(R.id.iv_privacy)
                    .iconImageId(R.id.iv)
                    .titleId(R.id.tv_title)
                    .textId(R.id.tv_body)
                    .mainImageId(R.id.iv_big)
                    .callToActionId(R.id.tv_action)
                    .build();
            } else {
                secretLayout = false;
                viewBinder = new ViewBinder.Builder(R.layout.dialog_fullscreen_native)
                    .privacyInformationIconImageId(R.id.iv_privacy)
                    .iconImageId(R.id.iv)
                    .titleId(R.id.tv_title)
                    .textId(R.id.tv_body)
                    .mainImageId(R.id.iv_big)
                    .callToActionId(R.id.tv_action_only_can_be_clicked)
                    .build();
            }

            // Both renderers share the chosen binder, so Facebook and MoPub ads inflate the same
            // layout for this request.
            MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(viewBinder, mediaViewListener);

            moPubNative.registerAdRenderer(facebookAdRenderer);
            moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

            // Asks for text, call to action, main and icon images and star rating; neither binder
            // maps a view for star rating.
            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.STAR_RATING
            );
            final RequestParameters requestParameters = new RequestParameters.Builder()
                    .desiredAssets(desiredAssets)
                    .build();

            // A request that throws is only reported to Crashlytics, and no retry is scheduled
            // from here.
            try {
                moPubNative.makeRequest(requestParameters);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }

    }

    /**
     * The request finishes later through the listener, so when this returns, adView and adReady
     * still hold the previous ad, if any.
     */
    public void loadAd() {
        new NativeAdLoader().requestAd(adUnitId);
        adRequested = false;
    }



    public void showDialog() {
        // context is cast to Activity; nothing is shown once that Activity is finishing or before
        // any ad has loaded.
        if (!((Activity)context).isFinishing() && adView != null) {
            // A parent means adView is still inside a view hierarchy, such as an earlier dialog's
            // content, so it is not added again.
            if (adView.getParent() == null) {

                // The dialog is built once and reused by later calls, which only set a new content
                // view.
                if (dialog == null) {

                    if (context == null) return;

                    dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Not cancelable, so back presses and outside touches don't close it; only the
                    // close control or an ad click dismisses it.
                    dialog.setCancelable(false);
                }

                dialog.setContentView(adView);
                // The two layouts put the close control on different views, iv_close_ad in the
                // secret layout and rl_close in the other, so the listener goes on the one that
                // adView's layout has.
                if (useSecretLayout) {
                    dialog.findViewById(R.id.iv_close_ad).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (listener != null) listener.onAdClosed();
                        }
                    });
                } else {
                    dialog.findViewById(R.id.rl_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (listener != null) listener.onAdClosed();
                        }
                    });
                }

                // Replaces any earlier dismiss listener with one that does nothing.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

                dialog.show();

                // Cleared after showing, so adReady stays false until the next successful load.
                adReady = false;

            }
        }
    }

    /**
     * Same as showDialog, but the dialog is built on the passed Activity. A dialog built on another
     * Activity, which may be gone, is replaced.
     */
    public void showDialogInContext(Context context) {
        // The passed context is cast to Activity and checked; it shadows the field, which keeps
        // the context adView was created with.
        if (!((Activity)context).isFinishing() && adView != null) {
            if (adView.getParent() == null) {

                if (dialog == null || dialog.getOwnerActivity() != context) {

                    if (this.context == null) return;

                    dialog = new Dialog(context);
                    // Recording the owner lets the check above reuse this dialog on the next call
                    // from the same Activity.
                    dialog.setOwnerActivity((Activity) context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                }

                dialog.setContentView(adView);
                if (useSecretLayout) {
                    dialog.findViewById(R.id.iv_close_ad).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (listener != null) listener.onAdClosed();
                        }
                    });
                } else {
                    dialog.findViewById(R.id.rl_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (listener != null) listener.onAdClosed();
                        }
                    });
                }

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

                dialog.show();

                adReady = false;

            }
        }
    }

}
