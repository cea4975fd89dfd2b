/*
 * Streams the local store's catalog to a signed-in node as events. Each listing the store reports
 * becomes a CATALOG event with all keys, and each stored or evicted entry becomes an ADD or REMOVE
 * event. Every stream registers its own store listener and is tracked in a shared map by node key,
 * so a node keeps at most one stream in the map. A stream ends when its subscriber cancels, when
 * the same node opens a new stream, or when that node's session is removed. The last two complete
 * the stream, and all three detach the listener.
 */
package com.torronix.buildcache.common.replication;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeHandler;
import com.torronix.buildcache.common.rpc.node2node.SessionToken;
import com.torronix.buildcache.common.rpc.node2node.session.SessionListener;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.core.store.StoreListener;
import com.torronix.buildcache.core.store.model.StoreEntry;
import com.torronix.buildcache.core.store.model.StoreListing;
import com.torronix.buildcache.rpc.event.Event;
import com.torronix.buildcache.rpc.event.EventStream;
import com.torronix.buildcache.rpc.node2node.GetCacheCatalog_2;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;
import com.torronix.ratpack.stream.ControlledWriteStream;
import com.torronix.ratpack.stream.StreamControl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.handling.Context;
import ratpack.stream.Streams;
import ratpack.stream.WriteStream;

@Singleton
final class GetCacheCatalogStreamHandler extends Node2NodeHandler<GetCacheCatalog_2.Request, EventStream<GetCacheCatalog_2.Events>> implements SessionListener {

    private final BuildCacheStore buildCacheStore;
    /**
     * Maps each node key to that node's current stream. It is a concurrent map because put,
     * conditional remove and session removal run from separate calls.
     */
    private final Map<String, CatalogConnection> connections = new ConcurrentHashMap<>();

    @Inject
    GetCacheCatalogStreamHandler(BuildCacheStore buildCacheStore) {
        super(Node2NodeEndpoints.CACHE_CATALOG_V2);
        this.buildCacheStore = buildCacheStore;
    }

    @Override
    public Promise<EventStream<GetCacheCatalog_2.Events>> handle(Context ctx, GetCacheCatalog_2.Request request, SessionToken nodeInfo) {
        // Nothing is subscribed or registered until the EventStream is executed with a reader.
        return Promise.value(reader -> {
            Publisher<Event<GetCacheCatalog_2.Events>>
                    events = new ControlledWriteStream<>(Action.noop(), write -> {
                StoreListener catalogListener = new StoreListener() {
                    @Override
                    public void onListing(StoreListing listing) {
                        // Every listing sends the whole key set again, not a difference from the
                        // previous one.
                        List<String> keyStrings = Lists.transform(listing.entries, e -> e.key.getValue());
                        write.item(Event.of(GetCacheCatalog_2.Events.CATALOG, new GetCacheCatalog_2.Catalog(keyStrings)));
                    }

                    @Override
                    public void onStore(StoreEntry entry) {
                        write.item(Event.of(GetCacheCatalog_2.Events.ADD, new GetCacheCatalog_2.Add(entry.key.getValue())));
                    }

                    @Override
                    public void onEvict(StoreEntry entry) {
                        write.item(Event.of(GetCacheCatalog_2.Events.REMOVE, new GetCacheCatalog_2.Remove(entry.key.getValue())));
                    }
                };
                buildCacheStore.addListener(catalogListener);
                // a new stream from the same node replaces and closes its previous one
                CatalogConnection connection = new CatalogConnection(write, catalogListener);
                CatalogConnection previousConnection = connections.put(nodeInfo.key, connection);
                // For example, if node A opens a second stream, the first is completed and its
                // listener removed, leaving only the second registered.
                if (previousConnection != null) {
                    previousConnection.close();
                }
                return new StreamControl() {
                    // Demand is ignored: an item is written whenever the store reports a change,
                    // whatever the subscriber has requested.
                    @Override
                    public void request(long n) {
                        // NOOP
                    }

                    // Detaches the listener so the store stops writing to a cancelled stream. The
                    // entry goes only if it is still this stream's, not a newer one's.
                    @Override
                    public void cancel() {
                        connections.remove(nodeInfo.key, connection);
                        buildCacheStore.removeListener(catalogListener);
                    }
                };
            });
            // bindExec binds the publisher's signals to the Ratpack execution.
            events = Streams.bindExec(events);
            reader.execute(events);
        });
    }

    @Override
    public void onSessionRemoved(String nodeKey) {
        CatalogConnection connection = connections.remove(nodeKey);
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Pairs a node's write stream with its store listener so both can be ended together.
     */
    private final class CatalogConnection {
        private final WriteStream<Event<GetCacheCatalog_2.Events>> writeStream;
        private final StoreListener catalogListener;

        private CatalogConnection(WriteStream<Event<GetCacheCatalog_2.Events>> write, StoreListener listener) {
            this.writeStream = write;
            this.catalogListener = listener;
        }

        /**
         * Completing the stream first ends it for the subscriber. Removing the listener then stops
         * later store changes from being written to it.
         */
        private void close() {
            writeStream.complete();
            buildCacheStore.removeListener(catalogListener);
        }
    }
}
