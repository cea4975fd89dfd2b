/*
 * Keeps this node's view of which cache keys the parent holds and refreshes it in runSync, which
 * the sync operation runs at most once at a time. The parent's version picks the protocol. V1
 * polls the whole catalog with a checksum, so an unchanged catalog is cheap. V2 subscribes to an
 * event stream whose CATALOG, ADD and REMOVE events edit a concurrent key set in place and may
 * start preemptive copies. A session change or a V2 stream ending bumps stateCounter, and the next
 * runSync closes connections tagged with an older count. Failures feed a linear error backoff.
 */
package com.torronix.buildcache.common.replication;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Collections2;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.parent.NodeResponse;
import com.torronix.buildcache.common.parent.ParentNodeClient;
import com.torronix.buildcache.common.parent.ParentSession;
import com.torronix.buildcache.common.parent.ParentSessionListener;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.rpc.event.Event;
import com.torronix.buildcache.rpc.event.EventStream;
import com.torronix.buildcache.rpc.node2node.GetCacheCatalog_1;
import com.torronix.buildcache.rpc.node2node.GetCacheCatalog_2;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;
import com.torronix.ratpack.concurrency.Fork;
import com.torronix.ratpack.concurrency.SubscriptionRegistry;
import com.torronix.ratpack.util.UnknownEnumValueException;
import com.torronix.ratpack.util.collect.CollectionBuilder;

import io.netty.util.internal.ConcurrentSet;

import java.io.Closeable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.exec.util.Promised;
import ratpack.func.Action;
import ratpack.stream.Streams;

@Singleton
final class ParentCatalogManager implements ParentSessionListener, CatalogManager {

    private static final Logger LOG = LoggerFactory.getLogger(ParentCatalogManager.class);

    private final Node2NodeReplicationConfig config;
    private final ParentNodeClient parentNodeClient;
    private final BuildCacheStore store;
    private final SubscriptionRegistry subscriptionCanceller;
    private final Clock clock;

    /**
     * Set from the session on every change; a V2 stream captures the value in effect when it is
     * opened.
     */
    private boolean preemptiveEnabled;

    private final Operation syncOperation;

    /**
     * Read by contains. A V2 sync replaces it with a set that its stream keeps editing.
     */
    private Optional<Catalog> catalog = Optional.empty();
    private AtomicInteger stateCounter = new AtomicInteger(); // used to know if there is a new connection
    private final CatalogErrorBackoff errorBackoff = new CatalogErrorBackoff();
    /**
     * Time of the last successful V1 response; null before one arrives or after the parent gave no
     * response.
     */
    private Instant lastV1SyncAt;
    private AtomicReference<V2Connection> v2Connection = new AtomicReference<>();
    /**
     * First disconnect time of the current V2 stream; null while it is subscribed.
     */
    private Instant lastV2DisconnectAt;
    private final Throttle copyThrottle;

    private class V2Connection implements Closeable {
        private final int stateNum;
        private final Runnable closer;

        private V2Connection(int stateNum, Runnable closer) {
            this.stateNum = stateNum;
            this.closer = closer;
        }

        @Override
        public void close() {
            closer.run();
        }
    }

    @Inject
    ParentCatalogManager(Clock clock,
                         Node2NodeReplicationConfig config,
                         ParentNodeClient parentNodeClient,
                         BuildCacheStore store,
                         SubscriptionRegistry subscriptionCanceller) {
        this.clock = clock;
        this.config = config;
        this.parentNodeClient = parentNodeClient;
        this.store = store;
        this.subscriptionCanceller = subscriptionCanceller;
        // Throttle.ofSize(1) makes overlapping calls of the sync operation queue instead of
        // running runSync side by side.
        this.syncOperation = Operation.of(this::runSync).promise().throttled(Throttle.ofSize(1)).operation();
        // Caps how many preemptive copies started by ADD events run at once.
        this.copyThrottle = Throttle.ofSize(config.maxConcurrentPreemptiveCopies);
    }

    @Override
    public boolean contains(CacheKey key) {
        // Without a catalog, every key reports absent.
        return catalog.map(r -> r.keys.contains(key)).orElse(false);
    }

    @VisibleForTesting
    boolean isCatalogStale() {
        Instant now = clock.instant();

        // Stale when no V1 sync has succeeded yet or catalogCacheDuration has passed since the
        // last one, and only once the error backoff has also elapsed. Example: a 30s duration,
        // last sync at T, now T+31s and no errors gives true.
        return (lastV1SyncAt == null || hasBackoffElapsed(lastV1SyncAt, config.catalogCacheDuration, now)) && // check staleness
                isBackoffElapsed(now); // check backoff
    }

    private boolean canConnectV2() {
        // Only one V2 stream at a time: a new one is opened only when none is recorded and the
        // backoff has elapsed.
        return v2Connection.get() == null && isBackoffElapsed(clock.instant());
    }

    private boolean isBackoffElapsed(Instant now) {
        if (errorBackoff.lastErrorAt == null) {
            return true;
        }

        // One second per consecutive error, capped at ten. After 3 errors the wait is 3s from the
        // last error; after 15 errors it is 10s. hasBackoffElapsed uses a strict isBefore, so
        // exactly at the limit the backoff has not elapsed.
        Duration backoff = Duration.ofSeconds(Math.min(errorBackoff.errorCount, 10)); // linear backoff up to 10s
        return hasBackoffElapsed(errorBackoff.lastErrorAt, backoff, now);
    }

    @Override
    public void onSessionChanged(ParentSession session) {
        // A null session disables preemptive replication.
        preemptiveEnabled = Optional.ofNullable(session).map(s -> s.connectionSpec.preemptiveReplication).orElse(false);
        // Everything from the previous session is dropped. The bumped count marks any V2
        // connection as stale, and the current one is also closed right away.
        stateCounter.incrementAndGet();
        catalog = Optional.empty();
        lastV1SyncAt = null;
        lastV2DisconnectAt = null;
        errorBackoff.reset();
        closeV2Connection();
    }

    @Override
    public Operation getSyncOperation() {
        return syncOperation;
    }

    @Override
    public Optional<Instant> getLastSyncTime() {
        // A V1 sync time takes precedence. Otherwise a recorded V2 connection reports now while
        // its stream is live, or its first disconnect time after the stream ended.
        Instant lastSuccessfulV1SyncAt = this.lastV1SyncAt;
        if (lastSuccessfulV1SyncAt != null) {
            return Optional.of(lastSuccessfulV1SyncAt);
        }

        V2Connection v2Connection = this.v2Connection.get();
        if (v2Connection != null) {
            Instant lastV2DisconnectAt = this.lastV2DisconnectAt;
            return Optional.ofNullable(lastV2DisconnectAt == null ? clock.instant() : lastV2DisconnectAt);
        }
        return Optional.empty();
    }

    private enum SyncProtocol {
        V1, V2;
    }

    private void runSync() {
        // The count is read before stale connections are closed, and a V2 connection opened in
        // this run is tagged with it.
        int stateNum = stateCounter.get();
        closeStaleConnection(stateNum);

        SyncProtocol syncProtocol = parentNodeClient.getNodeVersion().map(v -> CatalogManager.supportsV2(v) ? SyncProtocol.V2 : SyncProtocol.V1).orElse(null);
        // Without a known parent version, nothing is synced on this run.
        if (syncProtocol == null) {
            return;
        }

        switch (syncProtocol) {
            case V1:
                if (isCatalogStale()) {
                    syncV1Catalog();
                }
                break;
            case V2:
                if (canConnectV2()) {
                    syncV2Catalog(stateNum, preemptiveEnabled);
                }
                break;
            default:
                throw new UnknownEnumValueException(syncProtocol);
        }
    }

    private void closeStaleConnection(int stateNum) {
        V2Connection v2Connection = this.v2Connection.get();
        // A connection tagged with an older count belongs to an earlier session or to a stream
        // that has ended. Example: a connection is tagged 5 and its stream completes, so the count
        // becomes 6. The next runSync reads 6, closes the connection and clears the reference, so
        // canConnectV2 allows a new stream.
        if (v2Connection != null && v2Connection.stateNum != stateNum) {
            LOG.warn("Closing open v2 connection due to state change");
            closeConnection(v2Connection);
        }
    }

    private void closeV2Connection() {
        closeConnection(this.v2Connection.get());
    }

    /**
     * Clears the reference even when given null, so canConnectV2 can succeed afterwards.
     */
    private void closeConnection(V2Connection v2Connection) {
        if (v2Connection != null) {
            v2Connection.close();
        }
        this.v2Connection.set(null);
    }

    private void syncV1Catalog() {
        // Sends the current checksum, or null without a catalog, so the parent can answer
        // notModified.
        parentNodeClient
                .sendRequest(Node2NodeEndpoints.CACHE_CATALOG_V1, new GetCacheCatalog_1.Request(catalog.map(c -> c.checksum).orElse(null)))
                .onError(errorBackoff::recordError)
                .then(responseOpt -> {
                    // An absent response clears the catalog and lastV1SyncAt, so isCatalogStale
                    // reports stale again and the next request carries no checksum.
                    if (responseOpt.isPresent()) {
                        errorBackoff.reset();

                        lastV1SyncAt = clock.instant();
                        NodeResponse<GetCacheCatalog_1.Response> parentNodeResponse = responseOpt.get();
                        GetCacheCatalog_1.Response response = parentNodeResponse.response;
                        // On notModified the existing catalog is kept, but lastV1SyncAt was still
                        // updated, which restarts the staleness window.
                        if (!response.notModified) {
                            LOG.info("Fetched catalog of {} entries", response.keys.size());
                            catalog = Optional.of(toCatalog(response));
                        }
                    } else {
                        catalog = Optional.empty();
                        lastV1SyncAt = null;
                    }
                });
    }

    private void syncV2Catalog(int stateNum, boolean preemptive) {
        parentNodeClient
                .sendRequest(Node2NodeEndpoints.CACHE_CATALOG_V2, new GetCacheCatalog_2.Request())
                .onError(errorBackoff::recordError)
                .then(responseOpt -> {
                    if (responseOpt.isPresent()) {
                        errorBackoff.reset();

                        NodeResponse<EventStream<GetCacheCatalog_2.Events>> parentNodeResponse = responseOpt.get();
                        EventStream<GetCacheCatalog_2.Events> response = parentNodeResponse.response;

                        // Completed once the stream is subscribed; its callback below records the
                        // connection.
                        Promised<V2Connection> v2ConnectionPromised = new Promised<>();

                        ConcurrentSet<CacheKey> cacheKeys = new ConcurrentSet<>();

                        // The new catalog is published empty straight away, so contains reports
                        // false until the first CATALOG or ADD event arrives; V2 keeps no
                        // checksum.
                        catalog = Optional.of(new Catalog(cacheKeys, null));

                        // The stream is read in its own forked execution, apart from the sync that
                        // opened it.
                        Fork.builder(ParentCatalogManager.this.getClass(), "get catalog connection").start(e ->
                                response.read(events -> {
                                    events = Streams.bindExec(events);
                                    events = subscriptionCanceller.track(events);
                                    events.subscribe(new Subscriber<Event<GetCacheCatalog_2.Events>>() {
                                        @Override
                                        public void onSubscribe(Subscription s) {
                                            lastV2DisconnectAt = null;
                                            // Unbounded demand, so every event is delivered as the
                                            // parent sends it.
                                            s.request(Long.MAX_VALUE);
                                            // The connection exists only once subscribed; the
                                            // v2ConnectionPromised callback below records it then,
                                            // which is what canConnectV2 and closeStaleConnection
                                            // check.
                                            v2ConnectionPromised.success(new V2Connection(stateNum, s::cancel));
                                        }

                                        @Override
                                        public void onNext(Event<GetCacheCatalog_2.Events> event) {
                                            switch (event.getType()) {
                                                case CATALOG: {
                                                    GetCacheCatalog_2.Catalog catalog = event.castData(GetCacheCatalog_2.Catalog.class);
                                                    LOG.info("Received catalog event of {} entries", catalog.keys.size());
                                                    // A CATALOG event replaces the whole set. Clearing
                                                    // first drops keys that are no longer on the parent.
                                                    cacheKeys.clear();
                                                    cacheKeys.addAll(Collections2.transform(catalog.keys, CacheKey::intern));
                                                    break;
                                                }
                                                case ADD: {
                                                    GetCacheCatalog_2.Add add = event.castData(GetCacheCatalog_2.Add.class);
                                                    CacheKey addCacheKey = CacheKey.intern(add.key);
                                                    cacheKeys.add(addCacheKey);

                                                    // With preemptive replication, a store read of the
                                                    // added key starts in its own execution under
                                                    // copyThrottle. The reader ignores the content and
                                                    // yields null, and the outcome is discarded.
                                                    if (preemptive) {
                                                        Fork.builder(getClass(), "replicate " + addCacheKey).start(e -> store
                                                                .get(addCacheKey, io -> Promise.ofNull())
                                                                .throttled(copyThrottle)
                                                                .then(Action.noop()));
                                                    }
                                                    break;
                                                }
                                                case REMOVE: {
                                                    GetCacheCatalog_2.Remove remove = event.castData(GetCacheCatalog_2.Remove.class);
                                                    CacheKey removeCacheKey = CacheKey.intern(remove.key);
                                                    cacheKeys.remove(removeCacheKey);
                                                    break;
                                                }
                                                default:
                                                    throw new UnknownEnumValueException(event.getType());
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            // An error counts toward the backoff before any
                                            // reconnect; a normal completion does not.
                                            errorBackoff.recordError(t);
                                            markV2Disconnected();
                                            // Bumping the count makes the next runSync treat this
                                            // connection as stale and clear it, which lets
                                            // canConnectV2 open a new stream.
                                            stateCounter.incrementAndGet();
                                        }

                                        @Override
                                        public void onComplete() {
                                            markV2Disconnected();
                                            stateCounter.incrementAndGet();
                                        }
                                    });
                                }));


                        v2ConnectionPromised.promise().then(v2Connection::set);

                    } else {
                        // No response leaves no catalog, so contains reports false for every key.
                        catalog = Optional.empty();
                    }
                });
    }

    private void markV2Disconnected() {
        // Keeps the first disconnect time; onSubscribe of a new stream resets it.
        if (lastV2DisconnectAt == null) {
            lastV2DisconnectAt = clock.instant();
        }
    }

    private boolean hasBackoffElapsed(Instant since, Duration backoff, Instant now) {
        return since.plus(backoff).isBefore(now);
    }

    private Catalog toCatalog(GetCacheCatalog_1.Response response) {
        return new Catalog(CollectionBuilder.transform(response.keys, CacheKey::intern), response.checksum);
    }

    /**
     * Shared by both protocols. Errors raise the count and timestamp that isBackoffElapsed reads,
     * and any present response resets them.
     */
    private class CatalogErrorBackoff {
        private int errorCount;
        private Instant lastErrorAt;
        private Instant lastLoggedErrorAt;

        private void recordError(Throwable error) {
            errorCount++;
            lastErrorAt = clock.instant();
            // Logs at most once per errorReportingFrequency while errors continue; every error is
            // still counted.
            if (lastLoggedErrorAt == null || hasBackoffElapsed(lastLoggedErrorAt, config.errorReportingFrequency, lastErrorAt)) {
                lastLoggedErrorAt = lastErrorAt;
                LOG.error("Error fetching parent node catalog", error);
            }
        }

        private void reset() {
            errorCount = 0;
            lastErrorAt = null;
            lastLoggedErrorAt = null;
        }
    }

    /**
     * keys is a fixed collection for V1 and the live concurrent set for V2; checksum is null for
     * V2.
     */
    private static final class Catalog {
        private final Collection<CacheKey> keys;
        private final String checksum;

        private Catalog(Collection<CacheKey> keys, String checksum) {
            this.keys = keys;
            this.checksum = checksum;
        }
    }

}
