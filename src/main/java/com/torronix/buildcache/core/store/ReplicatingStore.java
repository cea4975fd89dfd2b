/*
 * Serves lookups from the delegate store, first copying a key from the replication source into the
 * delegate when the delegate misses and the source reports having it. get runs the caller's work
 * inside the delegate lookup and only falls through to replicateAndGet when replication is needed.
 * replicateAndGet serializes callers per key through a shared KeyToken, so the first caller
 * contacts the source and the rest reuse its HIT or MISS. A HIT re-enters get to serve the stored
 * copy from the delegate.
 */
package com.torronix.buildcache.core.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreLookupResult;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.StoreResultOptional;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.exec.util.ReadWriteAccess;
import ratpack.func.Function;
import ratpack.util.Types;

/**
 * A store decorator that replicates a {@link CacheKey key} from the replication source only if the delegate store
 * does not have it and the replication source reports that it contains it. The replicated content is submitted to
 * the delegate store and then served from there.
 */
@Singleton
final class ReplicatingStore extends ForwardingBuildCacheStore {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReplicatingStore.class);

    private static final Promise<LookupResult<Object>> EMPTY_LOOKUP = Promise.value(LookupResult.empty());

    private final ReplicationSource replicationSource;
    private final StoreSubmissionManager storeSubmissionManager;
    /**
     * Holds one token per key while callers are replicating it; closing a token removes its entry.
     */
    private final ConcurrentMap<CacheKey, KeyToken> tokens = new ConcurrentHashMap<>();

    @Inject
    ReplicatingStore(BuildCacheStore delegate, ReplicationSource replicationSource, StoreSubmissionManager storeSubmissionManager) {
        super(delegate);
        this.replicationSource = replicationSource;
        this.storeSubmissionManager = storeSubmissionManager;
    }

    @Override
    public <T> Promise<T> get(CacheKey key, Function<? super StoreLookupResult, ? extends Promise<T>> work) {
        // A miss that the source can fill returns the shared not-done marker without running work;
        // otherwise work runs and its result is wrapped as done.
        return delegate
            .get(key, result ->
                !result.isFound() && replicationSource.contains(key)
                    ? Types.<Promise<LookupResult<T>>>cast(EMPTY_LOOKUP)
                    : work
                        .apply(result)
                        .map(LookupResult::found)
            )
            .flatMapIf(
                lookup -> lookup.done,
                lookup -> Promise.value(lookup.value),
                lookup -> replicateAndGet(key, work)
            );
    }

    private <T> Promise<T> replicateAndGet(CacheKey key, Function<? super StoreLookupResult, ? extends Promise<T>> work) {
        // computeIfAbsent gives concurrent callers for one key the same token, and so one lock and
        // one recorded outcome.
        KeyToken token = tokens.computeIfAbsent(key, k -> new KeyToken(k));

        // Write access admits one caller at a time, so only the first finds a null outcome and
        // reads from the source.
        return token.access.write(
            Promise.flatten(() -> {
                // the first access for this key consults the replication source
                if (token.outcome == null) {
                    return replicationSource.read(key, publisher ->
                        storeSubmissionManager.withSubmission(key, publisher, delegate::store)
                    )
                        .map(r -> isHit(r) ? ReplicationOutcome.HIT : ReplicationOutcome.MISS)
                        .mapError(error -> {
                            LOGGER.error("Error fetching from replication source, will treat as miss -", error);
                            // Treating errors as MISS still runs work with a not-found result,
                            // instead of failing the lookup.
                            return ReplicationOutcome.MISS;
                        })
                        .next(r -> token.outcome = r);
                } else {
                    return Promise.value(token.outcome);
                }
            })
        ).flatMap(result -> {
            // on a hit, look the key up again through the delegate
            if (result == ReplicationOutcome.HIT) {
                return get(key, work);
            } else {
                return work.apply(StoreLookupResult.notFound());
            }
        }).close(token);
    }

    private boolean isHit(StoreResultOptional replicationResult) {
        if (!replicationResult.isPresent()) {
            return false;
        }

        StoreResult storeResult = replicationResult.getResult();
        // Stored and skipped submissions both count as a hit; an absent result counts as a miss.
        return storeResult.isStored() || storeResult.isSkipped();
    }

    private enum ReplicationOutcome {
        HIT, MISS;
    }

    private final class KeyToken implements AutoCloseable {

        private final ReadWriteAccess access = ReadWriteAccess.create(Duration.ZERO);
        private final CacheKey key;
        private ReplicationOutcome outcome;

        private KeyToken(CacheKey key) {
            this.key = key;
        }

        @Override
        public void close() {
            // Called by close(token) in replicateAndGet once a caller's promise completes, so a
            // later lookup gets a fresh token.
            tokens.remove(this.key);
        }

    }

    private static final class LookupResult<T> {

        private static final LookupResult<Object> EMPTY = new LookupResult<>(null, false);

        private final T value;
        /**
         * A flag rather than a null check on value, since work may complete with null and still be
         * done.
         */
        private final boolean done;

        private LookupResult(T lookupResult, boolean done) {
            this.value = lookupResult;
            this.done = done;
        }

        private static <T> LookupResult<T> found(T lookupResult) {
            return new LookupResult<>(lookupResult, true);
        }

        private static <T> LookupResult<T> empty() {
            return Types.cast(EMPTY);
        }

    }

}
