/*
 * Receives store changes: one listing when registered, then one call for each entry stored or
 * evicted.
 */
package com.torronix.buildcache.core.store;

import com.torronix.buildcache.core.store.model.StoreEntry;
import com.torronix.buildcache.core.store.model.StoreListing;

public interface StoreListener {

    void onListing(StoreListing listing);

    void onStore(StoreEntry entry);

    void onEvict(StoreEntry entry);

}
