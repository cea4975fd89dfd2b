/*
 * Ratpack request timing handler. For each request whose path is not blacklisted it attaches a
 * close callback, and the callback records three things: total response time, queuing time taken
 * from the X-Request-Start header, and the key transaction result when the request carries one.
 * Both timers keep a one-minute sliding window.
 */
package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Timer;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;

import io.netty.util.AsciiString;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ratpack.dropwizard.metrics.RequestTimingHandler;
import ratpack.handling.Context;
import ratpack.handling.RequestOutcome;
import ratpack.http.Request;

import com.torronix.ratpack.metrics.transaction.KeyTransaction;
import com.torronix.ratpack.metrics.transaction.KeyTransactionRecorder;

final class RequestTimingHandlerImpl implements RequestTimingHandler {
    private static final AsciiString REQUEST_START_HEADER = AsciiString.of("X-Request-Start");

    private final KeyTransactionRecorder keyTransactionRecorder;
    private final Timer responseTimer;
    private final Timer queuingTimer;
    private final Optional<Pattern> blackListPattern;

    @Inject
    private RequestTimingHandlerImpl(KeyTransactionRecorder keyTransactionRecorder, MetricsConfig config, MetricRegistry metricRegistry) {
        this.keyTransactionRecorder = keyTransactionRecorder;
        // Registering a taken name throws, so only one instance can be built per registry; the
        // one-minute window means percentiles cover only recent requests.
        responseTimer = metricRegistry.register("all.request.response.time", new Timer(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES)));
        queuingTimer = metricRegistry.register("all.request.queuing.time", new Timer(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES)));
        // A null regex means no blacklist; a malformed one makes construction fail because
        // compilation happens here, once.
        this.blackListPattern = Optional.ofNullable(config.getRequestTimingBlackListRegex())
                .map(Pattern::compile);
    }

    @Override
    public void handle(Context ctx) throws Exception {
        // matches() needs the whole path to match the regex, not just part of it.
        if (!isBlackListed(ctx.getRequest().getPath())) {
            ctx.onClose(this::recordOutcome);
        }

        // The chain always continues; the blacklist affects only whether timing is recorded.
        ctx.next();
    }

    private boolean isBlackListed(String requestPath) {
        return blackListPattern
                .map(p -> p.matcher(requestPath).matches())
                .orElse(false);
    }

    private void recordOutcome(RequestOutcome outcome) {
        responseTimer.update(outcome.getDuration().toNanos(), TimeUnit.NANOSECONDS);
        Request request = outcome.getRequest();
        // The header holds epoch milliseconds. Queuing is the time from that stamp to the request
        // timestamp. A value that is not a plain integer is not recorded.
        String requestStart = request.getHeaders().get(REQUEST_START_HEADER);
        Long requestStartEpochMillis = requestStart == null ? null : Longs.tryParse(requestStart);
        if (requestStartEpochMillis != null) {
            Duration requestQueuingDuration = Duration.between(Instant.ofEpochMilli(requestStartEpochMillis), request.getTimestamp());
            // For example, a header of 1000 with a request timestamp at 1250 ms records 250 ms; a
            // header later than the timestamp would give a negative duration, which is clamped to
            // 0.
            queuingTimer.update(Math.max(0, requestQueuingDuration.toNanos()), TimeUnit.NANOSECONDS);
        }

        // Only requests with a KeyTransaction in their registry are recorded; any status below 400
        // counts as success, so 302 succeeds and 404 fails.
        outcome.getRequest().maybeGet(KeyTransaction.class)
                .ifPresent(t -> keyTransactionRecorder.record(t, (outcome.getResponse().getStatus().getCode() < 400), outcome.getDuration()));
    }

}
