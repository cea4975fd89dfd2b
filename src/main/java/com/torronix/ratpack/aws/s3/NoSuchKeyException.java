package com.torronix.ratpack.aws.s3;

/**
 * S3 answered 404: there is no object under the requested key.
 */
public final class NoSuchKeyException extends S3ResponseException {

    public NoSuchKeyException(String message) {
        super(message);
    }
}
