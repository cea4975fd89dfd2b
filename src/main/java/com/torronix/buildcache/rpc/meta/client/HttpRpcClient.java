/*
 * Sends one RPC call as an HTTP POST with a Smile body and turns the answer into what the
 * descriptor expects: a decoded object for plain calls, a ResponseBody for raw streams, or an
 * EventStream of typed events for server-sent events. send serializes the request, builds one
 * request spec and hands it to sendPlain or sendStream. Those set a shared received-size counter,
 * which send reads when it reports the call to the metrics listener. Both paths convert connection
 * failures and non-200 answers into the RPC exceptions, and event bodies pass through
 * EagerSubscription so they outlive the receiving execution.
 */
package com.torronix.buildcache.rpc.meta.client;

import com.google.common.reflect.TypeToken;
import com.torronix.buildcache.rpc.error.RpcConnectionException;
import com.torronix.buildcache.rpc.error.RpcErrorResponse;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.error.RpcResponseException;
import com.torronix.buildcache.rpc.error.RpcUnexpectedResponseException;
import com.torronix.buildcache.rpc.event.Event;
import com.torronix.buildcache.rpc.event.EventStream;
import com.torronix.buildcache.rpc.event.EventType;
import com.torronix.buildcache.rpc.event.ResponseBody;
import com.torronix.buildcache.rpc.meta.RpcConstants;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.codec.DeserializationException;
import com.torronix.buildcache.rpc.meta.metrics.CallStats;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.validation.ConstraintViolationException;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.func.Function;
import ratpack.http.HttpUrlBuilder;
import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;
import ratpack.http.client.RequestSpec;
import ratpack.http.client.StreamedResponse;
import ratpack.http.internal.HttpHeaderConstants;
import ratpack.sse.internal.ServerSentEventDecodingPublisher;
import ratpack.stream.Streams;
import ratpack.stream.bytebuf.ByteBufStreams;

/**
 * RpcClient over Ratpack's HttpClient. Requests are sent as Smile; plain responses are read as
 * Smile or JSON, whichever the server answers with.
 */
final class HttpRpcClient implements RpcClient {

    private final HttpClient httpClient;
    private final Codec codec;
    private final MetricsListener metricsListener;
    private final ByteBufAllocator allocator;
    private final Duration connectTimeout;
    private final Duration readTimeout;
    /**
     * Caps the buffered body of plain responses only; streamed responses are not limited by it.
     */
    private final int maxResponseLength;
    private final Clock clock;

    HttpRpcClient(
        HttpClient httpClient,
        Codec codec,
        MetricsListener metricsListener,
        ByteBufAllocator allocator,
        Duration connectTimeout,
        Duration readTimeout,
        int maxResponseLength,
        Clock clock
    ) {
        this.httpClient = httpClient;
        this.codec = codec;
        this.metricsListener = metricsListener;
        this.allocator = allocator;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxResponseLength = maxResponseLength;
        this.clock = clock;
    }

    @Override
    public <REQ, RES> Promise<RES> send(URI base, RpcDescriptor<REQ, RES> descriptor, REQ request, @Nullable RpcSessionToken sessionToken) {
        // The descriptor's path is appended to the base URI, and the result is also what every
        // error message names.
        URI uri = HttpUrlBuilder.base(base).path(descriptor.fullPath).build();
        // Size of the received body: the bytes of a plain response, the declared length of a
        // stream (-1 when unknown).
        AtomicLong receivedBodySize = new AtomicLong(-1);
        // Ratpack promises are lazy, so serialization and the start time happen only when the
        // returned promise runs, and a serialization failure fails the promise instead of being
        // thrown from send.
        return Promise.flatten(() -> {
            Instant startedAt = clock.instant();
            // Copied out so that no buffer is left to release when the request never goes out.
            ByteBuf buffer = codec.serializeToSmile(request, allocator);
            byte[] body;
            try {
                body = ByteBufUtil.getBytes(buffer);
            } finally {
                // Released even when copying throws, so the serializer's buffer never outlives
                // this block.
                buffer.release();
            }

            // Shared by both paths: sendPlain appends a content limit to it, and sendStream uses
            // it as is.
            Action<RequestSpec> spec = s -> s
                .post()
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .headers(h -> {
                    h.set(HttpHeaderNames.ACCEPT, acceptType(descriptor));
                    if (sessionToken != null) {
                        h.set(RpcConstants.SESSION_TOKEN_HEADER, sessionToken.value);
                    }
                })
                .body(b -> b.type(RpcConstants.SMILE_CONTENT_TYPE).bytes(body));

            // Anything not plain is a stream, raw or event, and sendStream tells the two apart
            // again.
            Promise<RES> response = descriptor.isPlain()
                ? sendPlain(uri, descriptor, spec, receivedBodySize)
                : sendStream(uri, descriptor, spec, receivedBodySize);

            // wiretap runs on success and on failure. The received size stays -1 when the call
            // fails before a body is read, or when the answer is an event stream. For streams the
            // duration ends once the headers are handled, because the promise yields the stream
            // object.
            return response.wiretap(result -> metricsListener.recordSent(
                descriptor,
                new CallStats(body.length, receivedBodySize.get(), Duration.between(startedAt, clock.instant()), result.isError())
            ));
        });
    }

    private static CharSequence acceptType(RpcDescriptor<?, ?> descriptor) {
        if (descriptor.isRawStream()) {
            return RpcConstants.RAW_STREAM_CONTENT_TYPE;
        } else if (descriptor.isEventStream()) {
            return HttpHeaderConstants.TEXT_EVENT_STREAM_CHARSET_UTF_8;
        } else {
            return RpcConstants.SMILE_CONTENT_TYPE;
        }
    }

    private <RES> Promise<RES> sendPlain(URI uri, RpcDescriptor<?, RES> descriptor, Action<RequestSpec> spec, AtomicLong receivedBodySize) {
        // The whole body is buffered, up to maxResponseLength bytes.
        return httpClient.request(uri, spec.append(s -> s.maxContentLength(maxResponseLength)))
            .mapError(RpcConnectionException::isConnectionFailure, e -> {
                throw connectionFailure(uri, e);
            })
            .map(response -> {
                ByteBuf body = response.getBody().getBuffer();
                // Set before the status check, so error answers are counted in the metrics too.
                receivedBodySize.set(body.readableBytes());
                if (response.getStatusCode() != 200) {
                    throw errorResponse(uri, response.getStatusCode(), response.getHeaders().get(HttpHeaderNames.CONTENT_TYPE), body);
                }
                return readPlain(uri, descriptor, response);
            });
    }

    private <RES> RES readPlain(URI uri, RpcDescriptor<?, RES> descriptor, ReceivedResponse response) {
        // getType drops media type parameters, so 'application/json; charset=utf-8' compares as
        // 'application/json' and matches exactly below.
        String contentType = response.getBody().getContentType().getType();
        try {
            if (RpcConstants.SMILE_CONTENT_TYPE.toString().equals(contentType)) {
                return codec.deserializeFromSmile(descriptor.responseType, response.getBody().getBuffer());
            } else if (HttpHeaderValues.APPLICATION_JSON.toString().equals(contentType)) {
                return codec.deserializeFromJsonBuffer(descriptor.responseType, response.getBody().getBuffer());
            }
        } catch (DeserializationException | ConstraintViolationException e) {
            throw new RpcUnexpectedResponseException("Unable to read the response to " + descriptor + " from " + uri, e);
        }
        // Reached for any other content type; this throw sits outside the try, so it is not
        // rewrapped as a read failure.
        throw new RpcUnexpectedResponseException("Unexpected content type '" + contentType + "' in the response to " + descriptor + " from " + uri);
    }

    @SuppressWarnings("unchecked")
    private <RES> Promise<RES> sendStream(URI uri, RpcDescriptor<?, RES> descriptor, Action<RequestSpec> spec, AtomicLong receivedBodySize) {
        return httpClient.requestStream(uri, spec)
            .mapError(RpcConnectionException::isConnectionFailure, e -> {
                throw connectionFailure(uri, e);
            })
            .flatMap(response -> {
                // The raw header, parameters included, which is why the checks below match by
                // prefix; it is null when the header is absent.
                String contentType = response.getHeaders().get(HttpHeaderNames.CONTENT_TYPE);
                if (response.getStatusCode() != 200) {
                    // compose gathers the whole error body into one buffer, which is released
                    // after errorResponse has decoded it; the thrown exception fails the promise.
                    return ByteBufStreams.compose(response.getBody()).map(body -> {
                        try {
                            receivedBodySize.set(body.readableBytes());
                            throw errorResponse(uri, response.getStatusCode(), contentType, body);
                        } finally {
                            body.release();
                        }
                    });
                }

                // Splitting at ';' reduces an expected 'x/y;charset=a' to 'x/y', which a response
                // type of 'x/y; charset=b' then matches by prefix; a missing Content-Type fails.
                String expectedType = acceptType(descriptor).toString();
                // Only the type is compared, so parameters such as a charset are ignored.
                if (contentType == null || !contentType.startsWith(expectedType.split(";")[0])) {
                    // The body is never subscribed, so it is disposed when the execution completes.
                    throw new RpcUnexpectedResponseException("Unexpected content type '" + contentType + "' in the response to " + descriptor + " from " + uri);
                }

                if (descriptor.isRawStream()) {
                    // The declared length, or -1 without a Content-Length header, is what the
                    // metrics record for a raw stream.
                    long contentLength = contentLength(response);
                    receivedBodySize.set(contentLength);
                    // The promise completes before any body bytes are read; the caller reads them
                    // through the returned ResponseBody.
                    return Promise.value((RES) rawStream(contentLength, response));
                } else {
                    return Promise.value((RES) eventStream(uri, descriptor, response));
                }
            });
    }

    private static long contentLength(StreamedResponse response) {
        String contentLength = response.getHeaders().get(HttpHeaderNames.CONTENT_LENGTH);
        // A non-numeric header makes parseLong throw NumberFormatException, which fails the
        // promise from inside sendStream's flatMap.
        return contentLength == null ? -1 : Long.parseLong(contentLength);
    }

    private static ResponseBody rawStream(long contentLength, StreamedResponse response) {
        ResponseBody.Body body = ResponseBody.Body.of(contentLength, response.getBody());
        return new ResponseBody() {
            @Override
            public <T> Promise<T> read(Function<? super Body, ? extends Promise<T>> reader) {
                return Promise.flatten(() -> reader.apply(body));
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private EventStream<?> eventStream(URI uri, RpcDescriptor<?, ?> descriptor, StreamedResponse response) {
        // The enum of event types is taken from the response type token; the raw casts bridge to
        // the bounded generic method below.
        Class eventType = EventStream.eventType((TypeToken) descriptor.responseType);
        // Subscribed now, because the stream is often read later from another execution, and an
        // unsubscribed body is disposed when the execution that received it completes.
        Publisher<ratpack.sse.Event<?>> events = EagerSubscription.of(new ServerSentEventDecodingPublisher(response.getBody(), allocator));
        return eventStream(uri, eventType, events);
    }

    private <E extends Enum<E> & EventType> EventStream<E> eventStream(URI uri, Class<E> eventType, Publisher<ratpack.sse.Event<?>> events) {
        // Each decoded server-sent event is converted as it flows to the handler's subscriber, not
        // ahead of time.
        return nextHandler -> nextHandler.execute(Streams.map(events, event -> toEvent(uri, eventType, event)));
    }

    private <E extends Enum<E> & EventType> Event<E> toEvent(URI uri, Class<E> eventType, ratpack.sse.Event<?> event) {
        // Both the event name and its data are required; an event missing either fails the
        // conversion.
        if (event.getEvent() == null || event.getData() == null) {
            throw new RpcUnexpectedResponseException("Event without type or data received from " + uri);
        }
        E type;
        try {
            // The event name must equal an enum constant's name exactly, case included, so a name
            // 'x' does not match a constant 'X'.
            type = Enum.valueOf(eventType, event.getEvent());
        } catch (IllegalArgumentException e) {
            throw new RpcUnexpectedResponseException("Unknown event type '" + event.getEvent() + "' received from " + uri, e);
        }
        try {
            // The data is read as JSON into the payload type that the event type declares.
            return Event.of(type, codec.deserializeFromJson(type.getType(), event.getData()));
        } catch (DeserializationException | ConstraintViolationException e) {
            throw new RpcUnexpectedResponseException("Unable to read " + type + " event received from " + uri, e);
        }
    }

    private static RpcConnectionException connectionFailure(URI uri, Throwable cause) {
        return cause instanceof RpcConnectionException
            ? (RpcConnectionException) cause
            : new RpcConnectionException("Unable to contact " + uri, cause);
    }

    /**
     * An RPC error body gives RpcErrorResponseException; anything else RpcResponseException.
     */
    private RuntimeException errorResponse(URI uri, int status, @Nullable String contentType, ByteBuf body) {
        RpcErrorResponse errorResponse = null;
        try {
            // JSON is tried before Smile, both by prefix; a missing or other type, or a body that
            // fails to decode, leaves this null and gives the status exception.
            if (contentType != null && contentType.startsWith(HttpHeaderValues.APPLICATION_JSON.toString())) {
                errorResponse = codec.deserializeFromJsonBuffer(TypeToken.of(RpcErrorResponse.class), body);
            } else if (contentType != null && contentType.startsWith(RpcConstants.SMILE_CONTENT_TYPE.toString())) {
                errorResponse = codec.deserializeFromSmile(TypeToken.of(RpcErrorResponse.class), body);
            }
        } catch (DeserializationException | ConstraintViolationException e) {
            // Not an RPC error body.
        }
        if (errorResponse != null) {
            return new RpcErrorResponseException(errorResponse);
        }
        return new RpcResponseException("Unexpected response status " + status + " from " + uri);
    }

    /**
     * Subscribes to a publisher at once and takes all it emits, keeping the items until the one
     * subscriber that comes later requests them. Ratpack publishers start only on the first
     * request, so requesting up front is what keeps the body alive.
     */
    private static final class EagerSubscription<T> implements Publisher<T>, Subscriber<T> {

        /**
         * Unbounded buffer: upstream is asked for everything at once, and its items wait here
         * until downstream requests them.
         */
        private final Queue<T> items = new ConcurrentLinkedQueue<>();
        /**
         * Outstanding downstream demand; Long.MAX_VALUE means unbounded.
         */
        private final AtomicLong demand = new AtomicLong();
        /**
         * Only the caller that raises this from zero runs the drain loop; later callers only raise
         * it, which sends that loop around again.
         */
        private final AtomicInteger draining = new AtomicInteger();
        private final AtomicBoolean subscribed = new AtomicBoolean();

        /**
         * Null until upstream's onSubscribe arrives, which may be after downstream has already
         * cancelled.
         */
        private volatile Subscription upstream;
        private volatile Subscriber<? super T> downstream;
        private volatile boolean cancelled;
        private volatile boolean done;
        private volatile Throwable error;
        /**
         * Not volatile because only the thread running the drain loop reads or writes it; it keeps
         * onComplete or onError to a single signal.
         */
        private boolean terminated;

        static <T> EagerSubscription<T> of(Publisher<T> publisher) {
            EagerSubscription<T> subscription = new EagerSubscription<>();
            publisher.subscribe(subscription);
            return subscription;
        }

        @Override
        public void subscribe(Subscriber<? super T> subscriber) {
            if (!subscribed.compareAndSet(false, true)) {
                // Reactive Streams requires onSubscribe before any other signal, so a late
                // subscriber gets a no-op subscription and then the error.
                subscriber.onSubscribe(new Subscription() {
                    @Override
                    public void request(long n) {
                    }

                    @Override
                    public void cancel() {
                    }
                });
                subscriber.onError(new IllegalStateException("The event stream can only be read once"));
                return;
            }
            subscriber.onSubscribe(new Subscription() {
                @Override
                public void request(long n) {
                    // Adds the request and clamps on overflow: with current at Long.MAX_VALUE - 1
                    // and n = 5, the sum wraps negative, so demand becomes Long.MAX_VALUE.
                    demand.getAndUpdate(current -> current + n < 0 ? Long.MAX_VALUE : current + n);
                    drain();
                }

                @Override
                public void cancel() {
                    // Set before upstream is cancelled, so an onSubscribe that arrives later
                    // cancels at once; clearing drops what was buffered.
                    cancelled = true;
                    Subscription up = upstream;
                    if (up != null) {
                        up.cancel();
                    }
                    items.clear();
                }
            });
            // Assigned after onSubscribe, so a request made inside onSubscribe only raises demand;
            // the drain below then delivers it.
            downstream = subscriber;
            drain();
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            upstream = subscription;
            if (cancelled) {
                subscription.cancel();
            } else {
                // Everything is requested up front, so upstream is never held back by a slow or
                // absent downstream.
                subscription.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T item) {
            items.add(item);
            drain();
        }

        @Override
        public void onError(Throwable throwable) {
            // error is written before done, so a drain that sees done also sees the error.
            error = throwable;
            done = true;
            drain();
        }

        @Override
        public void onComplete() {
            done = true;
            drain();
        }

        /**
         * Hands queued items to the downstream subscriber as far as it has asked, then the end of
         * the stream once every item is out. Only one thread drains at a time.
         */
        private void drain() {
            // Another thread is draining; the raised count makes it loop once more and see the new
            // state.
            if (draining.getAndIncrement() != 0) {
                return;
            }
            do {
                Subscriber<? super T> subscriber = downstream;
                // Nothing is delivered until a subscriber exists, and nothing after cancellation
                // or the terminal signal.
                if (subscriber != null && !cancelled && !terminated) {
                    while (demand.get() > 0 && !cancelled) {
                        T item = items.poll();
                        if (item == null) {
                            break;
                        }
                        if (demand.get() != Long.MAX_VALUE) {
                            demand.decrementAndGet();
                        }
                        subscriber.onNext(item);
                    }
                    // The terminal signal waits until the queue is empty, so buffered items reach
                    // downstream first.
                    if (done && items.isEmpty() && !cancelled) {
                        terminated = true;
                        if (error != null) {
                            subscriber.onError(error);
                        } else {
                            subscriber.onComplete();
                        }
                    }
                }
            } while (draining.decrementAndGet() != 0);
        }
    }
}
