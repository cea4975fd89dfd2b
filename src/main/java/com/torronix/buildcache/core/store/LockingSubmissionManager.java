/*
 * Wraps another submission manager so that an upload stream the handler never loaded is still
 * consumed. The handler receives a decorated submission that records whether its load promise
 * yielded, and when the handler's promise completes, a stream that was not taken over by load is
 * discarded. This close step runs inside the delegate's own handler, before the delegate's
 * cleanup.
 */
package com.torronix.buildcache.core.store;

import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.EntryLoader.EntryContent;
import com.torronix.ratpack.stream.PublisherBuffering;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Function;

@Singleton
final class LockingSubmissionManager implements StoreSubmissionManager {

    private final StoreSubmissionManager delegate;

    LockingSubmissionManager(StoreSubmissionManager delegate) {
        this.delegate = delegate;
    }

    private static class SubmissionDecorator implements EntryLoader {

        private final Publisher<? extends ByteBuf> stream;

        private final EntryLoader submission;

        /**
         * Flipped by the onYield hook on the load promise; once it is true, load is treated as
         * owning the stream and it is not discarded.
         */
        private volatile boolean yielded;

        private SubmissionDecorator(Publisher<? extends ByteBuf> stream,
                                    EntryLoader delegate) {
            this.stream = stream;
            this.submission = delegate;
        }

        @Override
        public CacheKey getKey() {
            return submission.getKey();
        }

        @Override
        public Promise<? extends EntryContent> load() {
            return submission.load().onYield(() -> yielded = true);
        }

        private Operation closeOperation() {
            return Operation.flatten(() -> {
                if (yielded) {
                    return Operation.noop();
                } else {
                    // Load never yielded, so the unread stream is handed to
                    // PublisherBuffering.discard instead of being left unconsumed.
                    return PublisherBuffering.discard(stream);
                }
            });
        }
    }

    @Override
    public <T> Promise<T> withSubmission(CacheKey key,
                                         Publisher<? extends ByteBuf> stream,
                                         Function<? super EntryLoader, ? extends Promise<T>> handler) {
        // A decorator is made per call, inside the delegate's handler, so it wraps the submission
        // the delegate built for this key and stream.
        return delegate.withSubmission(key, stream, submission -> {
            SubmissionDecorator decorator = new SubmissionDecorator(stream, submission);
            // Flattening turns a handler that throws into a failed promise, so the close step
            // still runs.
            return Promise.flatten(() -> handler.apply(decorator))
                          .close(decorator.closeOperation());
        });
    }
}
