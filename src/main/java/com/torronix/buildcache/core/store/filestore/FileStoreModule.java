/*
 * Binds BackingStore.TYPE to FileStore, so Guice injects the file-backed store wherever that type
 * is requested.
 */
package com.torronix.buildcache.core.store.filestore;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.core.store.BackingStore;

public final class FileStoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(BackingStore.TYPE).to(FileStore.class);
    }

}
