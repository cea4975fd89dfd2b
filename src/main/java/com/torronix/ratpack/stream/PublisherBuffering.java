/*
 * Adapts Reactive Streams publishers for Ratpack. fork runs an upstream publisher in its own
 * execution and feeds a buffering publisher that its subscriber drains, keeping upstream demand
 * between two watermarks; discard drains a byte body and releases it. In fork, ForkedUpstream is
 * both the Subscription the buffering publisher controls and the Subscriber to the upstream. Its
 * state is shared across threads under its own lock, and calls to the upstream are made outside
 * that lock.
 */
package com.torronix.ratpack.stream;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import ratpack.exec.Execution;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.stream.TransformablePublisher;
import ratpack.stream.internal.BufferedWriteStream;
import ratpack.stream.internal.BufferingPublisher;

public final class PublisherBuffering {

    private PublisherBuffering() {
    }

    /**
     * Consumes the publisher in a forked execution, keeping a bounded number of items ahead of the
     * subscriber. Whenever the items buffered or requested upstream fall to {@code lowWatermark} or
     * below, more are requested upstream to bring them up to {@code highWatermark}. Items left
     * buffered on cancel go to the disposer.
     */
    public static <T> TransformablePublisher<T> fork(Publisher<T> publisher, int lowWatermark, int highWatermark, Action<? super T> disposer) {
        return subscriber -> {
            // The reference stays empty until the buffering publisher calls the control function
            // on the first request, so wiretap events before then skip the refill.
            AtomicReference<ForkedUpstream<T>> upstreamRef = new AtomicReference<>();
            new BufferingPublisher<T>(disposer, write -> {
                ForkedUpstream<T> upstream = new ForkedUpstream<>(publisher, write, lowWatermark, highWatermark);
                upstreamRef.set(upstream);
                return upstream;
            })
                .wiretap(event -> {
                    // An item left the buffer, so there may be room for more.
                    ForkedUpstream<T> upstream = upstreamRef.get();
                    if (event.isData() && upstream != null) {
                        // Each item delivered downstream lowers the buffered count, which may
                        // bring the in-flight total down to the low watermark.
                        upstream.refill();
                    }
                })
                .subscribe(subscriber);
        };
    }

    /**
     * Reads the body to its end, releasing every buffer. Completes when the body has ended and
     * fails if the body fails.
     */
    public static Operation discard(Publisher<? extends ByteBuf> body) {
        return Promise.<Void>async(down ->
            body.subscribe(new Subscriber<ByteBuf>() {
                @Override
                public void onSubscribe(Subscription s) {
                    // Unbounded demand lets the whole body flow without further requests.
                    s.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(ByteBuf byteBuf) {
                    // Each buffer is released as soon as it arrives, since nothing else keeps it.
                    byteBuf.release();
                }

                @Override
                public void onError(Throwable t) {
                    down.error(t);
                }

                @Override
                public void onComplete() {
                    // Completion carries no value; the promise is turned into an operation.
                    down.success(null);
                }
            })
        ).operation();
    }

    private static final class ForkedUpstream<T> implements Subscription, Subscriber<T> {

        private final Publisher<T> publisher;
        private final BufferedWriteStream<T> write;
        private final int lowWatermark;
        private final int highWatermark;

        /**
         * started makes sure the upstream is subscribed only once; cancelled records a cancel that
         * may arrive before onSubscribe.
         */
        private boolean started;
        private boolean cancelled;
        private Subscription upstream;
        /**
         * Items requested upstream and not yet received.
         */
        private long outstanding;

        ForkedUpstream(Publisher<T> publisher, BufferedWriteStream<T> write, int lowWatermark, int highWatermark) {
            this.publisher = publisher;
            this.write = write;
            this.lowWatermark = lowWatermark;
            this.highWatermark = highWatermark;
        }

        @Override
        public void request(long n) {
            // Upstream demand follows the watermarks, not the subscriber's requests.
            boolean start;
            synchronized (this) {
                // The check and the set happen under the lock, so two racing first requests cannot
                // both start the upstream.
                start = !started;
                started = true;
            }
            if (start) {
                try {
                    // The upstream is subscribed in a new execution, and its signals arrive there;
                    // a failure to start is passed downstream as an error.
                    Execution.fork().start(execution -> publisher.subscribe(this));
                } catch (Exception e) {
                    write.error(e);
                }
            } else {
                // Later subscriber requests only trigger a watermark check.
                refill();
            }
        }

        @Override
        public void cancel() {
            Subscription toCancel;
            synchronized (this) {
                cancelled = true;
                toCancel = upstream;
            }
            // If the upstream has not subscribed yet, onSubscribe sees the flag and cancels it
            // then.
            if (toCancel != null) {
                toCancel.cancel();
            }
        }

        void refill() {
            Subscription toRequest = null;
            long n = 0;
            synchronized (this) {
                if (upstream != null && !cancelled) {
                    // Example: with low 2 and high 10, 1 item buffered and 1 outstanding make 2 in
                    // flight, so 8 more are requested and outstanding becomes 9; with 3 in flight
                    // nothing is requested.
                    long inFlight = write.getBuffered() + outstanding;
                    if (inFlight <= lowWatermark && inFlight < highWatermark) {
                        n = highWatermark - inFlight;
                        outstanding += n;
                        toRequest = upstream;
                    }
                }
            }
            if (toRequest != null) {
                // The request is made outside the lock, so the lock is not held while the upstream
                // runs.
                toRequest.request(n);
            }
        }

        @Override
        public void onSubscribe(Subscription s) {
            boolean cancelNow;
            synchronized (this) {
                upstream = s;
                cancelNow = cancelled;
            }
            if (cancelNow) {
                s.cancel();
            } else {
                // With nothing buffered or outstanding, this first refill requests highWatermark
                // items when lowWatermark is not negative.
                refill();
            }
        }

        @Override
        public void onNext(T item) {
            synchronized (this) {
                // The decrement comes before the item is buffered, so the refill below counts the
                // item once, in the buffer.
                outstanding--;
            }
            write.item(item);
            refill();
        }

        @Override
        public void onError(Throwable t) {
            // Terminal signals are forwarded to the write stream, which ends the downstream.
            write.error(t);
        }

        @Override
        public void onComplete() {
            write.complete();
        }
    }
}
