/*
 * Sends signed S3 put, copy and get requests through Ratpack's HttpClient. Each public method
 * builds a path-style URI of endpoint, bucket and key, then hands it to execute. execute sets the
 * timeouts from the config and adds the Host, x-amz-date and payload-hash headers plus the
 * request-specific ones. It then signs those headers via sign and attaches the Authorization
 * header. A 404 response fails the promise with NoSuchKeyException, and any other non-200 status
 * fails it with S3ResponseException; the only shared state is the config and the client.
 */
package com.torronix.ratpack.aws.s3;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.http.HttpMethod;
import ratpack.http.HttpUrlBuilder;
import ratpack.http.MutableHeaders;
import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;
import uk.co.lucasweb.aws.v4.signer.encoding.URLEncoding;

@Singleton
public final class S3Client implements S3Operations {

    private static final Logger log = LoggerFactory.getLogger(S3Client.class);
    /**
     * Produces a compact UTC timestamp with no separators, the form the x-amz-date header uses in
     * AWS Signature Version 4.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneId.of("UTC"));
    private static final String copySourceHeader = "x-amz-copy-source";
    private static final String dateHeader = "x-amz-date";
    private static final String contentSha256Header = "x-amz-content-sha256";
    private static final String contentMd5Header = "Content-MD5";

    private final AwsS3ClientConfig config;
    private final HttpClient httpClient;

    @Inject
    public S3Client(AwsS3ClientConfig config, HttpClient httpClient) {
        this.config = config;
        this.httpClient = httpClient;
    }

    @Override
    public Operation putObject(PutRequest request) {
        // Bucket and key are each percent-encoded as a path segment and appended in that order,
        // giving endpoint/bucket/key.
        URI uri = HttpUrlBuilder.base(request.connection.endpoint)
            .encodedPath(URLEncoding.encodePath(request.bucket))
            .encodedPath(
                URLEncoding.encodePath(request.key)
            )
            .build();

        // Content-MD5 is the base64 of the raw MD5 digest of the body, not its hex form; the
        // timing callback logs only successes, and operation() drops the response.
        return execute(uri, HttpMethod.PUT, new AwsCredentials(request.connection.accessKey, request.connection.secretKey),
            ImmutableMap.of(contentMd5Header, BaseEncoding.base64().encode(Hashing.md5().hashBytes(request.content).asBytes())), request.content)
            .timeResult((r, d) -> {
                if (r.isSuccess()) {
                    log.info("S3 object created in {}ms", d.toMillis());
                }
            })
            .operation();
    }

    @Override
    public Operation copyObject(CopyRequest request) {
        URI uri = HttpUrlBuilder.base(request.connection.endpoint)
            .encodedPath(URLEncoding.encodePath(request.bucket))
            .encodedPath(
                URLEncoding.encodePath(request.key)
            )
            .build();

        // The copy is a PUT with an empty body, and the x-amz-copy-source header names the source
        // as "/" + sourceBucket + "/" + sourceKey.
        return execute(uri, HttpMethod.PUT, new AwsCredentials(request.connection.accessKey, request.connection.secretKey),
            ImmutableMap.of(copySourceHeader, "/" + request.sourceBucket + "/" + request.sourceKey), "".getBytes())
            .timeResult((r, d) -> {
                if (r.isSuccess()) {
                    log.info("S3 object copied in {}ms", d.toMillis());
                }
            })
            .operation();
    }

    @Override
    public Promise<ByteBuf> getObject(GetRequest request) {
        URI uri = HttpUrlBuilder.base(request.connection.endpoint)
            .encodedPath(URLEncoding.encodePath(request.bucket))
            .encodedPath(URLEncoding.encodePath(request.key))
            .build();
        // A GET still sends an empty body, whose SHA-256 goes into the signed headers; the promise
        // yields the response body buffer.
        return execute(uri, HttpMethod.GET, new AwsCredentials(request.connection.accessKey, request.connection.secretKey), ImmutableMap.of(), "".getBytes())
            .map(r -> r.getBody().getBuffer());
    }

    private Promise<ReceivedResponse> execute(URI uri,
                                              HttpMethod method,
                                              AwsCredentials awsCredentials,
                                              Map<String, String> requestSpecificHeaders,
                                              byte[] content) {

        // The hex SHA-256 of the body is computed once and used both as the header value and as
        // the payload hash given to the signer, so the two always match.
        String contentSha256 = Hashing.sha256().hashBytes(content).toString();

        return httpClient.request(uri, requestSpec -> {
            requestSpec
                .method(method)
                .readTimeout(config.readTimeout)
                .connectTimeout(config.connectionTimeout)
                .getBody()
                .bytes(content);

            // Host carries only uri.getHost(), without a port.
            requestSpec.headers(h -> h
                .add(HttpHeaderNames.HOST, uri.getHost())
                .add(dateHeader, dateFormat.format(ZonedDateTime.now()))
                .add(contentSha256Header, contentSha256)
            );

            // Request-specific headers are added before signing, so they are covered by the
            // signature.
            requestSpecificHeaders.forEach((k, v) -> requestSpec.getHeaders().add(k, v));

            // Signing must come after every other header is set; the Authorization header added
            // next is itself not part of the signed set.
            String signature = sign(method, uri, awsCredentials, requestSpec.getHeaders(), contentSha256);
            requestSpec.getHeaders().add(HttpHeaderNames.AUTHORIZATION, signature);

        }).next(receivedResponse -> {
            // The check runs in next, so a thrown exception fails the returned promise; only
            // exactly 200 passes, so 204 or 206 also raise S3ResponseException.
            if (receivedResponse.getStatusCode() == HttpResponseStatus.NOT_FOUND.code()) {
                throw new NoSuchKeyException("The specified key does not exist.");
            } else if (receivedResponse.getStatusCode() != HttpResponseStatus.OK.code()) {
                throw new S3ResponseException("Unexpected response status from S3, status: " + receivedResponse.getStatusCode() +
                    ", message: " + receivedResponse.getBody().getText());
            }
        });
    }

    /**
     * Builds the signer input from the method name and the URI path only, feeds it every header
     * collected so far, and uses the S3 variant with the precomputed payload hash.
     */
    private String sign(HttpMethod method,
                        URI uri,
                        AwsCredentials awsCredentials,
                        MutableHeaders headers,
                        String contentSha256) {

        HttpRequest request = new HttpRequest(method.getName(), uri.getPath());

        Signer.Builder signerBuilder = Signer
            .builder()
            .awsCredentials(awsCredentials);

        headers.asMultiValueMap().forEach(signerBuilder::header);

        return signerBuilder
            .buildS3(
                request,
                contentSha256
            )
            .getSignature();
    }

}
