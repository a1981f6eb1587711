// Stand-in for the MoPub SDK (com.mopub.nativeads): why a native ad load failed.
package com.mopub.nativeads;

public enum NativeErrorCode {
    UNSPECIFIED,
    NETWORK_NO_FILL,
    NATIVE_RENDERER_CONFIGURATION_ERROR,
    NATIVE_ADAPTER_CONFIGURATION_ERROR
}
