/*
 * Fluent settings that callers fill inside CacheFactory's build methods; name and type are
 * required, and the rest add Caffeine settings applied in call order.
 */
package com.torronix.ratpack.caching;

import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Weigher;

import java.time.Duration;

public interface CacheSpec<K, V> {

    CacheSpec<K, V> withName(String name);

    CacheSpec<K, V> withType(Class<?> type);

    CacheSpec<K, V> withMaximumSize(long maximumSize);

    CacheSpec<K, V> withMaximumWeight(Weigher<K, V> weigher, long maximumWeight);

    CacheSpec<K, V> withRemovalListener(RemovalListener<K, V> removalListener);

    CacheSpec<K, V> expireAfterWrite(Duration duration);

    CacheSpec<K, V> expireAfterAccess(Duration duration);

}
