// Stand-in for Facebook Audience Network (com.facebook.ads): listener type for video media views; no Facebook ads are
// served by the stand-ins, so it has no callbacks here.
package com.facebook.ads;

public interface MediaViewListener {
}
