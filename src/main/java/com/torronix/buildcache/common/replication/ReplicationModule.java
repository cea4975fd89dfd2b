/*
 * Wires node-to-node replication into Guice. It registers the catalog, catalog stream and cache
 * entry handlers, the parent-backed catalog manager, replicator and store, and the polling sync
 * job.
 */
package com.torronix.buildcache.common.replication;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.torronix.buildcache.common.parent.ParentSessionListener;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeEndpoint;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeHandler;
import com.torronix.buildcache.common.rpc.node2node.session.SessionListener;
import com.torronix.buildcache.core.store.ReplicationSource;
import com.torronix.ratpack.concurrency.SubscriptionRegistry;

public final class ReplicationModule extends AbstractModule {

    @Override
    protected void configure() {
        // requireBinding makes injector creation fail unless these two types are bound by another
        // module.
        requireBinding(Node2NodeEndpoint.class);
        requireBinding(Node2NodeReplicationConfig.class);
        Node2NodeHandler.bindHandler(binder(), GetCacheCatalogHandler.class);
        Node2NodeHandler.bindHandler(binder(), GetCacheCatalogStreamHandler.class);
        Node2NodeHandler.bindHandler(binder(), GetCacheEntryHandler.class);
        bind(CatalogManager.class).to(ParentCatalogManager.class);
        bind(CatalogSyncJob.class);
        bind(ReplicationSource.class).to(ReplicatedCacheStore.class);
        bind(CacheEntryReplicator.class).to(ParentCacheEntryReplicator.class);
        bind(SubscriptionRegistry.class);
        // ParentCatalogManager is a singleton, so the instance told of parent session changes is
        // the same one bound as CatalogManager.
        Multibinder.newSetBinder(binder(), ParentSessionListener.class).addBinding().to(ParentCatalogManager.class);
        Multibinder.newSetBinder(binder(), SessionListener.class).addBinding().to(GetCacheCatalogStreamHandler.class);
    }

}
