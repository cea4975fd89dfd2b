/*
 * Sends one track message to Segment as an authenticated JSON POST. Each attempt passes through a
 * throttle sized from config, and failed attempts are retried after a fixed delay. The request,
 * including JSON serialization of the message, is rebuilt inside a factory for every attempt.
 */
package com.torronix.ratpack.usertracking.segment;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import io.netty.handler.codec.http.HttpHeaderValues;

import java.net.URI;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.func.Factory;
import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;

import com.torronix.ratpack.metrics.ThrottleMetrics;

final class SegmentEventSender implements TrackMessageSender {

    private static final Logger LOG = LoggerFactory.getLogger(SegmentEventSender.class);
    /**
     * Passed to retry as its attempt limit, together with the fixed delay below.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final Duration RETRY_DELAY = Duration.ofMillis(500);

    private final SegmentFeature.SegmentConfig config;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final Throttle throttle;
    private final URI endpointUri;

    @Inject
    SegmentEventSender(SegmentFeature.SegmentConfig config,
                       HttpClient http,
                       ObjectMapper mapper,
                       MetricRegistry metricRegistry) {
        this.config = config;
        this.httpClient = http;
        this.objectMapper = mapper;
        // Created per instance; SegmentModule provides this sender as a singleton, so all track
        // messages share one throttle of config.throttle concurrent requests.
        this.throttle = ThrottleMetrics.createThrottle(metricRegistry, config.throttle, getClass().getSimpleName());
        // The endpoint is baseUrl joined to eventTrackingPath and parsed once; an invalid result
        // throws at construction.
        this.endpointUri = URI.create(config.getEventUrl());
    }

    @Override
    public Operation sendTrackMessage(final TrackMessage trackMessage) {
        // Promise.flatten calls this factory each time the promise is subscribed, so every retry
        // logs and posts anew.
        Factory<? extends Promise<ReceivedResponse>> postToSegment = () -> {
            LOG.info("Sending segment track message with data {}", trackMessage);
            return httpClient.post(endpointUri, req -> {
                // The body Action may throw, so a Jackson serialization error fails that attempt's
                // promise.
                req.body(body ->
                     body.type(HttpHeaderValues.APPLICATION_JSON.toString())
                         .bytes(objectMapper.writeValueAsBytes(trackMessage))
                )
                    .basicAuth(config.writeKey, "")
                    .readTimeout(config.readTimeout)
                    .connectTimeout(config.connectionTimeout);
            });
        };
        // Throttling sits inside the retry, so each attempt takes its own throttle slot; the error
        // callback logs the attempt number before waiting RETRY_DELAY.
        return Promise.flatten(postToSegment)
            .throttled(throttle)
            .retry(MAX_ATTEMPTS, RETRY_DELAY, (attempt, ex) -> LOG.warn("Error sending segment event for attempt " + attempt + ", will retry in " + RETRY_DELAY, ex))
            .operation();
    }

}
