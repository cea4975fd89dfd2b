/*
 * Fetches cache entries from the parent node on demand, collapsing concurrent requests for one key
 * and pausing all fetches for a while after a failure. fetchEntry first checks the shared backoff
 * deadline, then queues the caller on the key's KeyAccess. Its exclusive write access lets one
 * caller run fetchFromParent while the others wait and then reuse that result. fetchFromParent
 * sends the request, hands a non-empty body to the caller's reader, publishes a copy-in or
 * copy-in-miss event with its timing, and converts the outcome to a StoreResultOptional.
 */
package com.torronix.buildcache.common.replication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.events.EventEmitter;
import com.torronix.buildcache.common.parent.ParentNodeClient;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.StoreResultOptional;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CopyInEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CopyInMissEvent_1;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.node2node.GetCacheEntry_1;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;
import com.torronix.ratpack.time.InstantUtil;
import com.torronix.ratpack.util.PromiseUtil;

import io.netty.buffer.ByteBuf;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.exec.util.ReadWriteAccess;
import ratpack.func.Function;
import ratpack.stream.Streams;

@Singleton
final class ParentCacheEntryReplicator implements CacheEntryReplicator {
    private static final Logger LOG = LoggerFactory.getLogger(ParentCacheEntryReplicator.class);

    private final ParentNodeClient parentNodeClient;
    private final EventEmitter eventBroadcaster;
    private final Clock clock;
    /**
     * Keys with a live KeyAccess. An entry is removed when a caller's access closes, so a later
     * caller gets a new KeyAccess and fetches again.
     */
    private final ConcurrentMap<CacheKey, KeyAccess> inFlightByKey = new ConcurrentHashMap<>();
    /**
     * Deadline until which every fetchEntry returns empty without contacting the parent; null when
     * no backoff is active. Several threads may update it, hence the atomic reference.
     */
    private final AtomicReference<Instant> errorBackoffUntil = new AtomicReference<>();
    private final Node2NodeReplicationConfig config;

    @Inject
    ParentCacheEntryReplicator(ParentNodeClient parentNodeClient,
                               EventEmitter eventBroadcaster,
                               Node2NodeReplicationConfig config,
                               Clock clock) {
        this.parentNodeClient = parentNodeClient;
        this.eventBroadcaster = eventBroadcaster;
        this.config = config;
        this.clock = clock;
    }

    @Override
    public Promise<StoreResultOptional> fetchEntry(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader) {
        // During backoff, callers get an empty result at once, the same as when the parent lacks
        // the entry.
        if (isInErrorBackoff()) {
            return Promise.value(StoreResultOptional.empty());
        }

        // One KeyAccess per key in flight. Callers queue on its exclusive write access; the first
        // fetches, and callers already queued on the same KeyAccess reuse keyAccess.result instead
        // of fetching again.
        return inFlightByKey.computeIfAbsent(
            cacheKey,
            key -> new KeyAccess(key)
        ).withAccess(
            keyAccess ->
                Promise.flatten(
                    () -> {
                        // A null result means no earlier holder of this KeyAccess has completed a
                        // fetch. Otherwise that stored result, hit or empty, is returned as it is.
                        if (keyAccess.result == null) {
                            return fetchFromParent(cacheKey, reader)
                                .mapError(
                                    error -> {
                                        // Invalid-session errors are neither logged nor start a
                                        // backoff. Any other error pushes the deadline out by the
                                        // configured interval.
                                        if (!RpcErrorResponseException.isInvalidSession(error)) {
                                            LOG.error("Fetching cache entry {} failed", cacheKey.getValue(), error);
                                            Instant timeoutAt = clock.instant().plus(config.getCacheEntryErrorBackOffInterval);
                                            // Keeps the later of the two deadlines, so a
                                            // concurrent failure never shortens a backoff. With an
                                            // old deadline of T+5s and a new one of T+3s, T+5s
                                            // stays.
                                            errorBackoffUntil.updateAndGet(
                                                old -> old == null ? timeoutAt : InstantUtil.max(old, timeoutAt)
                                            );
                                        }
                                        // The error ends as an empty result, and the following
                                        // next stores that empty result in keyAccess.result, so
                                        // callers queued on this KeyAccess reuse it rather than
                                        // retry.
                                        return StoreResultOptional.empty();
                                    }
                                )
                                .mapError(error -> StoreResultOptional.empty())
                                .next(result -> keyAccess.result = result);
                        } else {
                            return Promise.value(keyAccess.result);
                        }
                    }
                )
        );
    }

    /**
     * Builds the fetch as a FetchResult in one of three cases. Not connected comes from the
     * orFallback fallback. A zero content length is a miss. Otherwise it is a hit carrying the
     * reader's StoreResult, the content length and the responding node's key. The promise nested
     * by apply is flattened before timing.
     */
    private Promise<StoreResultOptional> fetchFromParent(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader) {
        return parentNodeClient.sendRequest(Node2NodeEndpoints.CACHE_ENTRY_V1, new GetCacheEntry_1.Request(cacheKey.value))
            .apply(
                PromiseUtil.orFallback(
                    () -> Promise.value(FetchResult.notConnectedResult()),
                    r -> r.response.read(
                        Function.when(
                            p -> p.getContentLength() == 0,
                            p -> Promise.value(FetchResult.missResult(r.nodeKey)),
                            p -> reader.apply(Streams.bindExec(p.getChunks()))
                                .map(result -> FetchResult.hitResult(result, p.getContentLength(), r.nodeKey))
                        )
                    )
                )
            )
            .flatMap(Function.identity())
            .timeResult((execResult, duration) -> {
                // Only a successful fetch from a connected parent publishes an event; failures and
                // the not-connected case publish none. The duration spans the whole chain above,
                // request and reading included.
                if (execResult.isSuccess()) {
                    FetchResult resultWrapper = execResult.getValue();
                    if (!resultWrapper.notConnected) {
                        long contentLength = resultWrapper.contentLength;
                        String parentKey = resultWrapper.parentKey;
                        CacheEventDescriptor event;
                        if (resultWrapper.hit) {
                            event = new CopyInEvent_1(cacheKey.getValue(), contentLength, duration.toMillis(), parentKey);
                        } else {
                            event = new CopyInMissEvent_1(cacheKey.getValue(), parentKey);
                        }
                        eventBroadcaster.publish(event);
                    }
                }
            })
            .map(FetchResult::toCacheResult);
    }

    /**
     * Returns true while the deadline is in the future. Once it has passed, the deadline is
     * cleared with compareAndSet; if another thread set a new deadline in between, the swap fails
     * and this call still reports backoff. Example: deadline T, now T+1s and no concurrent update,
     * so the deadline is cleared and the result is false.
     */
    private boolean isInErrorBackoff() {
        Instant errorStateTimeoutAt = errorBackoffUntil.get();
        return errorStateTimeoutAt != null && (errorStateTimeoutAt.isAfter(clock.instant()) ||
            !errorBackoffUntil.compareAndSet(errorStateTimeoutAt, null));
    }

    /**
     * Per-key serializer for fetchEntry. result holds the first completed fetch outcome for the
     * callers that queued on this instance.
     */
    private class KeyAccess {
        private final ReadWriteAccess access = ReadWriteAccess.create(Duration.ZERO);
        private final CacheKey key;
        private StoreResultOptional result;

        private KeyAccess(CacheKey key) {
            this.key = key;
        }

        private <T> Promise<T> withAccess(Function<? super KeyAccess, ? extends Promise<T>> work) {
            // remove(key, this) drops the map entry only if it still points at this instance, so a
            // newer KeyAccess for the same key is never removed.
            return access
                .write(Promise.flatten(() -> work.apply(this)))
                .close(() -> inFlightByKey.remove(key, this));
        }
    }

    /**
     * Outcome of one parent fetch before conversion. A not-connected result carries no parent key,
     * and only hits carry a StoreResult and a content length.
     */
    private static class FetchResult {
        private final boolean notConnected;
        private final boolean hit;
        private final StoreResult storeResult;
        private final long contentLength;
        private final String parentKey;

        private FetchResult(boolean notConnected, boolean hit, StoreResult storeResult, long contentLength, String parentKey) {
            this.notConnected = notConnected;
            this.hit = hit;
            this.storeResult = storeResult;
            this.contentLength = contentLength;
            this.parentKey = parentKey;
        }

        private static FetchResult notConnectedResult() {
            return new FetchResult(true, false, null, 0, null);
        }

        private static FetchResult hitResult(StoreResult result, long contentLength, String parentKey) {
            return new FetchResult(false, true, result, contentLength, parentKey);
        }

        private static FetchResult missResult(String parentKey) {
            return new FetchResult(false, false, null, 0, parentKey);
        }

        /**
         * Hits become a present result; misses and not-connected results both become empty.
         */
        private StoreResultOptional toCacheResult () {
            if (hit) {
                return StoreResultOptional.of(storeResult);
            } else {
                return StoreResultOptional.empty();
            }
        }

    }
}
