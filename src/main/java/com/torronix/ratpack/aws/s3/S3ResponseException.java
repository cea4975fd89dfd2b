package com.torronix.ratpack.aws.s3;

/**
 * S3 answered with a status other than 200; the message carries the status and the response text.
 */
public class S3ResponseException extends RuntimeException {

    public S3ResponseException(String message) {
        super(message);
    }
}
