// Stand-in for the MoPub SDK (com.mopub.nativeads): where ads go in a stream. With no ad server, "server
// positioning" is fixed: the first ad at position 3, then one every 10 positions.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }

    public static class MoPubServerPositioning {
        final int firstPosition = 3;
        final int repeatInterval = 10;
    }
}
