/*
 * Keeps an in-memory map from cache key to per-entry state over a backing store. Alongside it are
 * an LRU index of keys, a running byte total, and a generation counter that versions snapshots.
 * Reads take the entry's read lock and pass the lookup result to a callback; stores and evictions
 * go through withEntry, which takes that entry's write lock, so they run one at a time per state.
 * initialize must complete before other calls, because it builds the index the rest dereference. A
 * shared lock guards the listener set and serialises notifications with attach and detach.
 */
package com.torronix.buildcache.core.store;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torronix.buildcache.core.store.lru.ThrottledLruCache;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryHandle;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.FetchResult;
import com.torronix.buildcache.core.store.model.StoreEntry;
import com.torronix.buildcache.core.store.model.StoreListing;
import com.torronix.buildcache.core.store.model.StoreLookupResult;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.UsageStats;
import com.torronix.ratpack.ids.UniqueId;
import com.torronix.ratpack.util.PromiseUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.util.ReadWriteAccess;
import ratpack.func.Function;
import ratpack.util.Exceptions;

final class IndexedBuildCacheStore<H extends EntryHandle> implements BuildCacheStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexedBuildCacheStore.class);

    /**
     * Per-key state: a placeholder made by withEntry has no handle until a store attaches one, and
     * once evicted a state is not reused; isLive holds only with a handle and no eviction.
     */
    private final class EntryState {

        private final ReadWriteAccess accessLock = ReadWriteAccess.create(Duration.ZERO);

        private H handle;

        private StoreLookupResult content;

        private boolean evicted;

        /**
         * Publishes the handle with a found result, then notifies each listener under the shared
         * lock, the same lock addListener takes, so a notification never interleaves with a
         * registration; a listener that throws is logged and the rest are still told.
         */
        private IndexedBuildCacheStore<H>.EntryState attach(H handle) {
            IndexedBuildCacheStore.this.lock.lock();
            try {
                this.handle = handle;
                this.content = StoreLookupResult.found(handle);
                StoreEntry entry = handle.getEntry();
                IndexedBuildCacheStore.this.listeners.forEach(l -> {
                    try {
                        l.onStore(entry);
                    } catch (Exception e) {
                        LOGGER.warn("Failed to notify listener {} of store of {}", l, entry, e);
                    }
                });
            } finally {
                IndexedBuildCacheStore.this.lock.unlock();
            }
            return this;
        }

        private void detach() {
            if (handle == null) {
                // A placeholder of a failed store holds no entry: withEntry drops it from the map.
                this.evicted = true;
                return;
            }
            StoreEntry entry = handle.getEntry();
            CacheKey key = entry.key;
            // The key leaves the LRU index before the shared lock is taken; the map entry and
            // evicted flag change under the lock.
            IndexedBuildCacheStore.this.index.remove(key);
            IndexedBuildCacheStore.this.lock.lock();
            try {
                IndexedBuildCacheStore.this.entries.remove(key);
                this.evicted = true;
                // attach always stores a found result along with the handle, so in practice every
                // state that had a handle produces onEvict.
                if (this.content.isFound()) {
                    IndexedBuildCacheStore.this.listeners.forEach(l -> {
                        try {
                            l.onEvict(entry);
                        } catch (Exception e) {
                            LOGGER.warn("Failed to notify listener {} of eviction of {}", l, entry, e);
                        }
                    });
                }
            } finally {
                IndexedBuildCacheStore.this.lock.unlock();
            }
        }

        private boolean isLive() {
            return handle != null && !evicted;
        }
    }

    private final BackingStore<H> backing;

    /**
     * Sum of the sizes of stored entries: loadListing sets it, each store adds to it and each
     * eviction subtracts from it.
     */
    private final AtomicLong totalSize = new AtomicLong();

    /**
     * Concurrent map so lookups need no lock; while a store is in progress, a key may map to a
     * placeholder state with no handle.
     */
    private final Map<CacheKey, EntryState> entries = new ConcurrentHashMap<>();

    /**
     * Identity set, so registration is per object regardless of equals; it is only read or changed
     * under the shared lock.
     */
    private final Set<StoreListener> listeners = Sets.newIdentityHashSet();

    /**
     * Assigned in loadListing, so it is null until initialize completes.
     */
    private ThrottledLruCache index;

    /**
     * Snapshot versions are this id followed by the generation: at generation 3 the version is the
     * id with 3 appended, so versions differ between instances and change with each store or
     * eviction.
     */
    private final String instanceId = UniqueId.random().getValue();

    private final AtomicLong generation = new AtomicLong();

    private final Lock lock = new ReentrantLock();

    IndexedBuildCacheStore(BackingStore<H> backing) {
        this.backing = backing;
    }

    @Override
    public Operation initialize() {
        // Lists everything the backing store holds and loads it into the map and the index.
        return backing.listAll()
                      .operation(this::loadListing);
    }

    @Override
    public Promise<StoreListing> getSnapshot() {
        // Built when the promise is subscribed, so it reflects the map at that moment.
        return Promise.sync(this::snapshot);
    }

    private StoreListing snapshot() {
        ImmutableList.Builder<StoreEntry> storeEntries = ImmutableList.builder();
        long size = 0;
        for (EntryState entry : this.entries.values()) {
            // Placeholders and evicted states are skipped, and the size is summed here from the
            // live entries instead of being read from totalSize.
            if (entry.isLive()) {
                StoreEntry storeEntry = entry.handle.getEntry();
                storeEntries.add(storeEntry);
                size += storeEntry.size;
            }
        }
        return new StoreListing(storeEntries.build(), size, currentVersion());
    }

    private String currentVersion() {
        return this.instanceId.concat(Long.toString(this.generation.get()));
    }

    /**
     * The index starts in listing order, so the backing store's order decides which key counts as
     * oldest; for a duplicate key, the later handle replaces the earlier one in the map while both
     * sizes are added to the total.
     */
    private void loadListing(List<H> listing) {
        long sizeAccumulator = 0L;
        for (H e : listing) {
            CacheKey key = e.getEntry().key;
            long size = e.getEntry().size;
            this.entries.put(key, new EntryState().attach(e));
            sizeAccumulator += size;
        }
        this.totalSize.set(sizeAccumulator);
        this.index = new ThrottledLruCache(Lists.transform(listing, l -> l.getEntry().key));
    }

    @Override
    public <T> Promise<T> get(CacheKey key,
                              Function<? super StoreLookupResult, ? extends Promise<T>> reader) {
        // Flattening defers the lookup to subscription time. An unknown key goes straight to the
        // reader with no lock; a known one is read under its state's read lock, so the read waits
        // for any store or eviction of that state in progress.
        return Promise.flatten(() -> {
            EntryState entry = lookupEntry(key);
            if (entry == null) {
                return reader.apply(StoreLookupResult.notFound());
            }

            return Promise.flatten(() -> {
                // Liveness is rechecked inside the lock because a writer may have attached or
                // evicted the state since the lookup; a placeholder whose store failed reads as
                // not found.
                if (entry.isLive()) {
                    return reader.apply(entry.content);
                } else {
                    return reader.apply(StoreLookupResult.notFound());
                }
            }).apply(entry.accessLock::read);
        });
    }

    @Override
    public Promise<StoreResult> store(EntryLoader storeSubmission) {
        // A first check outside any lock skips loading when a live or placeholder state exists;
        // only an absent or evicted key loads the submission. withEntry then rechecks under the
        // write lock, so when two stores of one key race, only the first writes and the second
        // reports skipped.
        CacheKey key = storeSubmission.getKey();
        return Promise.value(lookupEntry(key)).map(e -> e == null || e.evicted)
                      .flatMapIf(absent -> !absent, absent -> Promise.value(StoreResult.skipped()),
                                 absent -> storeSubmission.load().flatMap(reader ->
                                         withEntry(key, e -> {
                                             if (e.isLive()) {
                                                 return Promise.value(StoreResult.skipped());
                                             }
                                             return backing.storeFile(key, reader)
                                                           .map(handle -> {
                                                               // The total, the index order and the generation are
                                                               // updated before attach makes the entry live and
                                                               // tells listeners.
                                                               totalSize.addAndGet(handle.getEntry().size);
                                                               index.touch(key);
                                                               recordChange();
                                                               e.attach(handle);
                                                               return StoreResult.stored(handle.getEntry(), false);
                                                           })
                                                           .mapError(t -> {
                                                               // With no handle, detach only flags the placeholder
                                                               // evicted; removing it lets a later store of the key
                                                               // start from a fresh state.
                                                               e.detach();
                                                               entries.remove(key);
                                                               throw Exceptions.toException(t);
                                                           });
                                         })
                                 )
            )
            .mapError(SkipException.class, e -> StoreResult.failed());
    }

    private void recordChange() {
        this.generation.incrementAndGet();
    }

    private EntryState lookupEntry(CacheKey key) {
        EntryState entry = entries.get(key);
        if (entry != null) {
            if (entry.isLive()) {
                // Touching the index here makes reads and store attempts count as uses for LRU
                // order; placeholders and evicted states are not touched.
                index.touch(key);
            }
        }
        return entry;
    }

    @Override
    public Promise<FetchResult> evictOldest() {
        // Takes the oldest key out of the index and evicts it through the normal path; a null from
        // the index is wrapped as an empty Optional before firstPresent chooses between the miss
        // result and evict.
        return index.removeOldest()
                    .map(Optional::ofNullable)
                    .apply(PromiseUtil.firstPresent(FetchResult::miss, this::evict));

    }

    @Override
    public Operation persistIndex() {
        // Reads the key order from the index and hands it to the backing store, oldest first.
        return index.keysOldestToNewest()
                    .nextOp(backing::writeIndex)
                    .operation();
    }

    @Override
    public void addListener(StoreListener listener) {
        // Registering and taking the initial snapshot happen under the lock that attach and detach
        // notify under, so no store or eviction notice reaches the new listener before its
        // listing; adding an already registered listener does nothing and sends no second listing.
        this.lock.lock();
        try {
            if (listeners.add(listener)) {
                listener.onListing(snapshot());
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void removeListener(StoreListener listener) {
        this.lock.lock();
        try {
            listeners.remove(listener);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Promise<FetchResult> evict(CacheKey key) {
        // Runs under the key's write lock. For a live entry the backing delete comes first, and
        // only once it succeeds are the generation bumped, the state detached and its size
        // subtracted; if the delete fails, withEntry's error handler detaches and drops the state.
        return withEntry(key, e -> {
            if (e.isLive()) {
                return backing.deleteEntry(e.handle).map(() -> {
                    this.recordChange();
                    e.detach();
                    // The handle stays set after detach, so the entry can still be read for the
                    // hit result.
                    StoreEntry entry = e.handle.getEntry();
                    this.totalSize.addAndGet(0L - entry.size);
                    return FetchResult.hit(entry);
                });
            } else {
                // A placeholder or evicted state is dropped and reported as a miss; this includes
                // the placeholder withEntry has just created for an unknown key.
                this.entries.remove(key);
            }
            return Promise.value(FetchResult.miss());
        });
    }


    /**
     * Gets or creates the key's state and runs work under its write lock. If the state has been
     * evicted by the time the lock is held, the call starts over and computeIfAbsent finds or
     * creates a replacement. On any failure the state is detached, and it is removed only if the
     * key still maps to this state, so a newer state survives; the error is then rethrown.
     */
    private <T> Promise<T> withEntry(CacheKey key, Function<? super EntryState, Promise<T>> work) {
        EntryState entry = entries.computeIfAbsent(key, k -> new EntryState());
        return Promise.flatten(() -> {
            if (entry.evicted) {
                return withEntry(key, work); // Try again
            } else {
                return work.apply(entry);
            }
        }).mapError(t -> {
            entry.detach();
            entries.remove(key, entry);
            throw Exceptions.toException(t);
        }).apply(entry.accessLock::write);
    }

    @Override
    public UsageStats getStatistics() {
        // The count includes placeholders for stores in progress, while the size is the running
        // total of stored entries.
        return new UsageStats(this.entries.size(), totalSize.get());
    }

    @Override
    public Operation shutdown() {
        // Shutdown only persists the index order; no state is cleared.
        return persistIndex();
    }

}
