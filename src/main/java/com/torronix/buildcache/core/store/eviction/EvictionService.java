/*
 * Keeps the build cache store under a configurable byte target and purges it on request. Start-up
 * initializes the store, reports its snapshot counts and only then runs the polling base start.
 * Each poll evicts oldest entries one at a time until usage drops under the target, then persists
 * the store index if the persist interval has elapsed. A purge walks a snapshot and evicts every
 * listed key in turn. targetSize and lastPersisted are mutable state shared by the setter,
 * start-up and polling callbacks.
 */
package com.torronix.buildcache.core.store.eviction;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.core.store.BuildCacheStoreConfig;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreEntry;
import com.torronix.buildcache.core.store.model.UsageStats;
import com.torronix.ratpack.util.Lifecycle;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.exec.Operation;
import ratpack.func.Action;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

@Singleton
final class EvictionService extends Lifecycle.PollingService implements EvictionStore {

    private static final Logger LOG = LoggerFactory.getLogger(EvictionService.class);

    private final BuildCacheStore store;
    private final BuildCacheStoreConfig config;
    private final EvictionListener listener;
    private final Clock clock;

    /**
     * Byte threshold. Zero or less turns eviction off in poll, and that includes the initial zero
     * before setTargetSize is called.
     */
    private long targetSize;
    /**
     * Time of the last index persist, or of start-up; null until onStart's snapshot arrives.
     */
    private Instant lastPersisted;

    @Inject
    public EvictionService(
        ExecController execController,
        BuildCacheStore store,
        BuildCacheStoreConfig storeConfig,
        EvictionListener listener,
        Clock clock
    ) {
        // Hands the polling base class the configured eviction interval.
        super(execController, storeConfig.evictionInterval);
        this.store = store;
        this.config = storeConfig;
        this.listener = listener;
        this.clock = clock;
    }

    @Override
    public void onStart(StartEvent event) {
        store
            .initialize()
            .flatMap(store::getSnapshot)
            .then(listing -> {
                listener.onInit(listing.entries.size(), listing.totalSize);
                lastPersisted = clock.instant();
                // The base start runs only after lastPersisted is set, so isPersistDue does not
                // read null on an early poll.
                super.onStart(event);
            });
    }

    @Override
    public void onStop(StopEvent event) {
        // Runs the base stop before store shutdown; the trailing then() subscribes so the lazy
        // operation chain actually executes.
        Operation
            .of(() -> super.onStop(event))
            .next(store.shutdown())
            .then();
    }

    @Override
    protected void poll() {
        // Eviction runs only with a positive target. Persistence is checked only after eviction
        // completes, so a disabled target also skips index persistence.
        if (targetSize > 0) {
            evictToTarget(targetSize)
                .then(() -> {
                    if (isPersistDue()) {
                        store
                            .persistIndex()
                            .then(() -> lastPersisted = clock.instant());
                    }
                });
        }
    }

    /**
     * The comparison is strictly after: persisted at time t with a 60 s interval, a check at
     * exactly t+60s returns false and a later poll persists.
     */
    private boolean isPersistDue() {
        return lastPersisted
            .plus(config.indexPersistInterval)
            .isBefore(clock.instant());
    }

    @Override
    public UsageStats size() {
        return store.getStatistics();
    }

    @Override
    public void setTargetSize(long targetSize) {
        LOG.info("Target size set to {}", targetSize);
        this.targetSize = targetSize;
    }

    @Override
    public Operation purge() {
        // flatten defers the body until the operation runs, so the start time and onPurgeStart
        // belong to execution, not to the call to purge().
        return Operation.flatten(() -> {
            Instant start = clock.instant();
            listener.onPurgeStart();
            return store.getSnapshot().nextOp(listing -> {
                // Local tally fed by evictEntries. It counts only entries the store reports as
                // actually evicted, and forwards each of them to onPurge.
                class Collector implements Action<StoreEntry> {
                    private long bytes;
                    private long count;
                    private void collect(StoreEntry storeEntry) {
                        listener.onPurge(storeEntry.key, storeEntry.size);
                        bytes += storeEntry.size;
                        count += 1L;
                    }
                    @Override
                    public void execute(StoreEntry t) throws Exception {
                        collect(t);
                    }
                }
                Collector collector = new Collector();
                // Completion is reported with the collector's totals and the time elapsed since
                // start.
                return Operation.of(() -> evictEntries(listing.entries.iterator(), collector))
                    .next(() -> listener.onPurgeComplete(collector.count, collector.bytes, Duration.between(start, clock.instant())));
            }).operation();
        });
    }

    /**
     * Walks the iterator recursively through promise callbacks. Each key is evicted and reported
     * if present, and the next eviction starts inside the previous result, so evictions run one at
     * a time in snapshot order; an empty iterator ends the chain.
     */
    private void evictEntries(Iterator<StoreEntry> entries, Action<? super StoreEntry> onEvict) {
        if (entries.hasNext()) {
            CacheKey next = entries.next().key;
            store
                .evict(next)
                .then(result -> {
                    if (result.isPresent()) {
                        onEvict.execute(result.getEntry());
                    }
                    evictEntries(entries, onEvict);
                });
        }
    }

    /**
     * Reads usage once to decide whether to start, and returns a no-op when usage is at or under
     * target; with a target of 100 and usage of 100 nothing runs.
     */
    private Operation evictToTarget(long targetSize) {
        UsageStats sizeBefore = store.getStatistics();
        if (sizeBefore.byteCount > targetSize) {
            LOG.info("Starting eviction to {} bytes {entries: {}, bytes: {}}", targetSize, sizeBefore.itemCount, sizeBefore.byteCount);
            List<StoreEntry> evicted = new ArrayList<>();
            return Operation
                .of(() -> evictUntilUnderTarget(evicted, targetSize))
                .promise()
                .timeResult((res, dur) -> {
                    if (res.isSuccess() && !evicted.isEmpty()) {
                        // evicted holds the entries appended by evictUntilUnderTarget, so summing
                        // their sizes gives the bytes freed.
                        long bytesEvicted = evicted.stream().mapToLong(it -> it.size).sum();
                        UsageStats sizeAfter = store.getStatistics();
                        LOG.info(
                            "Finished eviction to {} bytes in {}ms, evicted {entries: {}, size: {}}, store {entries: {}, bytes: {}}",
                            targetSize, dur.toMillis(), evicted.size(), bytesEvicted, sizeAfter.itemCount, sizeAfter.byteCount
                        );
                    }
                 })
                 .operation();
        } else {
            return Operation.noop();
        }
    }

    /**
     * Re-reads statistics before each step and evicts one oldest entry per call, recursing from
     * the result callback until usage is at or under target. Example: target 100, usage 150,
     * oldest sizes 30 then 40 gives 150 to 120, still over, then 120 to 80, stop.
     */
    private void evictUntilUnderTarget(List<StoreEntry> entries, long targetSize) {
        UsageStats stats = store.getStatistics();
        long currentSize = stats.byteCount;
        if (targetSize > 0 && currentSize > targetSize) {
            LOG.info("Cache is over target size, size = {}, target = {}", currentSize, targetSize);
            // Stops the loop when the byte count says over target but no entries remain to evict.
            if (stats.itemCount == 0) {
               LOG.warn("Cache is over target size but is empty");
               return;
            }
            store.evictOldest().then(evictionResult -> {
                if (evictionResult.isPresent()) {
                    StoreEntry evict = evictionResult.getEntry();
                    LOG.info("Evicted recently used {}", evict);
                    listener.onEvict(evict.key, evict.size);
                    entries.add(evict);
                }
                // Recurses even when nothing was returned, so the loop ends only through the size
                // check or the empty-store guard.
                evictUntilUnderTarget(entries, targetSize);
            });
        }
    }
}
