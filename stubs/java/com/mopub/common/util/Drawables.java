// Stand-in for the MoPub SDK (com.mopub.common.util): built-in drawables; the privacy icon is the framework's info icon.
package com.mopub.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON(android.R.drawable.ic_dialog_info);

    private final int resId;

    Drawables(int resId) {
        this.resId = resId;
    }

    public Drawable createDrawable(Context context) {
        return context.getResources().getDrawable(resId);
    }
}
