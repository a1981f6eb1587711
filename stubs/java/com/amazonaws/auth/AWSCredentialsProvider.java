// Stand-in for the AWS SDK for Android (com.amazonaws.auth): what a client gets its credentials from.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
