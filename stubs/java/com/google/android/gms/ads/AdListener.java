// Stand-in for Google Mobile Ads (com.google.android.gms.ads): ad event callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
