// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3.model): metadata sent with an object.
package com.amazonaws.services.s3.model;

public class ObjectMetadata {
    private long contentLength;

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }
}
