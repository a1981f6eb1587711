package com.parse;

/** Lets each Robolectric test start the app afresh: Parse may be initialised once per process. */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
