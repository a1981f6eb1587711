// Stand-in for MoPub's Facebook Audience Network adapter (com.mopub.nativeads.FacebookNative): Facebook ads are not
// served by the stand-ins, so none is ever loaded; only the ad type is here.
package com.mopub.nativeads;

import android.view.View;

public class FacebookNative {

    public static class FacebookVideoEnabledNativeAd extends BaseNativeAd {
        private String privacyInformationIconClickThroughUrl;
        private String privacyInformationIconImageUrl;

        public String getPrivacyInformationIconClickThroughUrl() {
            return privacyInformationIconClickThroughUrl;
        }

        public String getPrivacyInformationIconImageUrl() {
            return privacyInformationIconImageUrl;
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
}
