/*
 * Abstracts the storage of cache entries behind promise-returning calls: listAll reports what is
 * held, storeFile persists loaded content under a key and yields a handle, deleteEntry removes
 * one, and writeIndex records key order. The indexed factory wraps any such store in the in-memory
 * indexed layer.
 */
package com.torronix.buildcache.core.store;

import com.google.inject.TypeLiteral;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryHandle;
import com.torronix.buildcache.core.store.model.EntryLoader;

import java.util.List;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

public interface BackingStore<T extends EntryHandle> {

    TypeLiteral<BackingStore<?>> TYPE = new TypeLiteral<BackingStore<?>>() {};
    
    static <T extends EntryHandle> BuildCacheStore indexed(BackingStore<T> backing) {
        return new IndexedBuildCacheStore<>(backing);
    }

    Promise<List<T>> listAll();

    Promise<T> storeFile(CacheKey key, EntryLoader.EntryContent reader);

    /**
     * Loads the submission first, then stores the loaded content under the submission's own key;
     * if loading fails, storeFile is never called.
     */
    default Promise<T> submit(EntryLoader storeSubmission) {
        return storeSubmission.load()
                              .flatMap(reader -> storeFile(storeSubmission.getKey(), reader));
    }

    Operation deleteEntry(T entry);

    Operation writeIndex(List<CacheKey> keysOldestToNewest);

}
