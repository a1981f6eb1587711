// Stand-in for the AWS SDK for Android (com.amazonaws): the error a client call throws.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message, Throwable t) {
        super(message, t);
    }
}
