// Stand-in for the MoPub SDK (com.mopub.common): about: URLs are ignored, any other URL is handed to the system with
// an ACTION_VIEW intent (there is no MoPub in-app browser here).
package com.mopub.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Only IGNORE_ABOUT_SCHEME is consulted. Any other URL is opened with ACTION_VIEW even when no
 * listed action covers it, where MoPub's handler would decline it.
 */
public class UrlHandler {
    private final EnumSet<UrlAction> supportedUrlActions;

    private UrlHandler(EnumSet<UrlAction> supportedUrlActions) {
        this.supportedUrlActions = supportedUrlActions;
    }

    public void handleUrl(Context context, String destinationUrl) {
        Uri uri = Uri.parse(destinationUrl);
        if ("about".equals(uri.getScheme()) && supportedUrlActions.contains(UrlAction.IGNORE_ABOUT_SCHEME)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MoPub", "No activity to open " + destinationUrl);
        }
    }

    public static class Builder {
        private EnumSet<UrlAction> supportedUrlActions = EnumSet.noneOf(UrlAction.class);

        public Builder withSupportedUrlActions(UrlAction... actions) {
            supportedUrlActions = EnumSet.noneOf(UrlAction.class);
            supportedUrlActions.addAll(Arrays.asList(actions));
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler(supportedUrlActions);
        }
    }
}
