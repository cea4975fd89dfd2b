/*
 * Wires the store for Guice: it needs a BuildCacheStoreConfig bound elsewhere, installs the
 * file-store and eviction modules, and assembles the singleton store and submission manager as
 * layered decorators.
 */
package com.torronix.buildcache.core.store;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.eviction.EvictionModule;
import com.torronix.buildcache.core.store.filestore.FileStoreModule;

public final class BuildCacheStoreModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(BuildCacheStoreConfig.class);
        this.install(new FileStoreModule());
        this.install(new EvictionModule());
        // The no-op source reports no key as present and reads nothing.
        bind(ReplicationSource.class).toInstance(ReplicationSource.NO_OP);
    }

    @Provides
    @Singleton
    BuildCacheStore provideStore(ReplicationSource replicationSource,
                                 StoreSubmissionManager storeSubmissionManager,
                                 BackingStore<?> backing) {
        // Layers from the inside out are the index over the backing store, then replication, then
        // the stop-check lock, so a stopped store turns calls away before any inner layer sees
        // them.
        BuildCacheStore baseStore = BackingStore.indexed(backing);
        BuildCacheStore replicationStore = new ReplicatingStore(baseStore, replicationSource, storeSubmissionManager);
        return new LockingBuildCacheStore(replicationStore);
    }

    @Provides
    @Singleton
    StoreSubmissionManager provideSubmissionManager(BuildCacheStoreConfig config) {
        // The locking wrapper discards any upload stream the handler never loaded, and it does so
        // inside the file-system manager's temp-file cleanup.
        return new LockingSubmissionManager(new FileSystemSubmissionManager(config));
    }
}
