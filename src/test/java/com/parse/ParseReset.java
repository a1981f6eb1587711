package com.parse;

import java.util.concurrent.ThreadPoolExecutor;

/** Lets each Robolectric test start the app afresh: Parse may be initialised once per process. */
public final class ParseReset {
    private ParseReset() {
    }

    /** No request or background task of Parse is queued or running. */
    public static boolean idle() {
        for (Object executor : new Object[] {ParseRequest.NETWORK_EXECUTOR, bolts.Task.BACKGROUND_EXECUTOR}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
