// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3): the storage service can't be had here, so
// putObject writes the object to <dir>/<bucket>/<key>, dir being the system property "honestly.s3dir" (default
// <java.io.tmpdir>/honestly-s3), which the backend stand-in serves over HTTP at /s3/.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmazonS3Client {
    private final AWSCredentialsProvider credentialsProvider;
    private S3ClientOptions clientOptions = S3ClientOptions.builder().build();

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setS3ClientOptions(S3ClientOptions clientOptions) {
        this.clientOptions = clientOptions;
    }

    public void putObject(PutObjectRequest request) {
        File dir = new File(System.getProperty("honestly.s3dir",
                new File(System.getProperty("java.io.tmpdir"), "honestly-s3").getPath()));
        File file = new File(new File(dir, request.getBucketName()), request.getKey());
        file.getParentFile().mkdirs();
        InputStream in = request.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            throw new AmazonClientException("Unable to store object " + request.getKey(), e);
        }
    }
}
