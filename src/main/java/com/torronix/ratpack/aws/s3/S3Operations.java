package com.torronix.ratpack.aws.s3;

import io.netty.buffer.ByteBuf;

import java.net.URI;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

/**
 * The S3 object operations. A missing object fails with {@link NoSuchKeyException}, any other
 * unexpected status with {@link S3ResponseException}.
 */
public interface S3Operations {

    /**
     * Stores the content under bucket/key, replacing any object already there.
     */
    Operation putObject(PutRequest request);

    /**
     * Copies sourceBucket/sourceKey to bucket/key on the S3 side; no content is sent.
     */
    Operation copyObject(CopyRequest request);

    /**
     * Reads the whole object at bucket/key.
     */
    Promise<ByteBuf> getObject(GetRequest request);

    /**
     * Where and as whom a request is sent: the endpoint (e.g. https://s3.amazonaws.com) and the
     * key pair that signs it.
     */
    final class Connection {

        public final URI endpoint;
        public final String accessKey;
        public final String secretKey;

        public Connection(URI endpoint, String accessKey, String secretKey) {
            this.endpoint = endpoint;
            this.accessKey = accessKey;
            this.secretKey = secretKey;
        }

        @Override
        public String toString() {
            return "Connection{endpoint=" + endpoint + ", accessKey='" + accessKey + "', secretKey='****'}";
        }
    }

    /**
     * The object a request acts on.
     */
    abstract class ObjectRequest {

        public final Connection connection;
        public final String bucket;
        public final String key;

        ObjectRequest(Connection connection, String bucket, String key) {
            this.connection = connection;
            this.bucket = bucket;
            this.key = key;
        }
    }

    final class PutRequest extends ObjectRequest {

        public final byte[] content;

        public PutRequest(Connection connection, String bucket, String key, byte[] content) {
            super(connection, bucket, key);
            this.content = content;
        }
    }

    final class CopyRequest extends ObjectRequest {

        public final String sourceBucket;
        public final String sourceKey;

        public CopyRequest(Connection connection, String sourceBucket, String sourceKey, String bucket, String key) {
            super(connection, bucket, key);
            this.sourceBucket = sourceBucket;
            this.sourceKey = sourceKey;
        }
    }

    final class GetRequest extends ObjectRequest {

        public GetRequest(Connection connection, String bucket, String key) {
            super(connection, bucket, key);
        }
    }
}
