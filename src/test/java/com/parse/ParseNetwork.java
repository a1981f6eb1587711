package com.parse;

import java.net.URL;

/** Lets a test cut the device off from the backend (requests fail at once) and put it back. */
public final class ParseNetwork {
    private static URL server;

    private ParseNetwork() {
    }

    public static void down() throws Exception {
        server = ParseRESTCommand.server;
        ParseRESTCommand.server = new URL("http://127.0.0.1:9/parse/");
        ParseRequest.setDefaultInitialRetryDelay(1);
    }

    public static void up() {
        ParseRESTCommand.server = server;
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }
}
