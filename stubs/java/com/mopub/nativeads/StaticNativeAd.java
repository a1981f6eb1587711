// Stand-in for the MoPub SDK (com.mopub.nativeads): a native ad made of plain assets (texts and image URLs).
package com.mopub.nativeads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Star rating is not kept here, unlike MoPub's StaticNativeAd, which has a setter and getter for
 * it.
 */
public abstract class StaticNativeAd extends BaseNativeAd {
    private String title;
    private String text;
    private String callToAction;
    private String mainImageUrl;
    private String iconImageUrl;
    private String privacyInformationIconClickThroughUrl;
    /**
     * Has no setter here, so it stays null, whereas MoPub's StaticNativeAd lets adapters set it.
     */
    private String privacyInformationIconImageUrl;
    /**
     * Only settable here; MoPub's StaticNativeAd also has a getter for it.
     */
    private int impressionMinTimeViewed = 1000;
    private final Map<String, Object> extras = new HashMap<String, Object>();

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final String getMainImageUrl() {
        return mainImageUrl;
    }

    public final String getIconImageUrl() {
        return iconImageUrl;
    }

    public final String getPrivacyInformationIconClickThroughUrl() {
        return privacyInformationIconClickThroughUrl;
    }

    public final String getPrivacyInformationIconImageUrl() {
        return privacyInformationIconImageUrl;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public final void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public final void setPrivacyInformationIconClickThroughUrl(String url) {
        privacyInformationIconClickThroughUrl = url;
    }

    public final void setImpressionMinTimeViewed(int impressionMinTimeViewed) {
        this.impressionMinTimeViewed = impressionMinTimeViewed;
    }

    public final void addExtra(String key, Object value) {
        extras.put(key, value);
    }

    public final Object getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public void prepare(View view) {
    }

    @Override
    public void clear(View view) {
    }

    @Override
    public void destroy() {
    }
}
