/*
 * Validates and interns cache key strings. A key must be 1 to 128 lowercase ASCII letters or
 * digits, and equal strings share one instance in a weak-valued Caffeine cache until nothing
 * references it. of and intern throw IllegalArgumentException on null or invalid input, while
 * tryOf throws on null but returns empty for a string that fails the pattern. Equality and hashing
 * use only the string, so two instances with the same value still compare equal.
 */
package com.torronix.buildcache.core.store.model;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.regex.Pattern;

public final class CacheKey {

    // Interns keys so that equal keys share one instance while in use.
    private static final Cache<String, CacheKey> cache = Caffeine.newBuilder()
            .weakValues()
            .build();

    public static final Pattern pattern = Pattern.compile("[a-z0-9]{1,128}");

    public final String value;

    private CacheKey(String value) {
        this.value = value;
    }

    public static CacheKey of(String key) {
        return intern(key);
    }

    public static CacheKey intern(String key) {
        // Caffeine runs create only when the string is absent, so validation happens on first use;
        // if create throws, the exception leaves get and nothing is cached.
        return cache.get(key, CacheKey::create);
    }

    public static Optional<CacheKey> tryOf(String key) {
        checkKey(key);
        if (isValid(key)) {
            // The key is already validated here, so the plain constructor is enough as the mapping
            // function.
            return Optional.of(cache.get(key, CacheKey::new));
        } else {
            return Optional.empty();
        }
    }

    public String getValue() {
        return value;
    }

    private static CacheKey create(String key) {
        checkKey(key);
        if (!isValid(key)) {
            throw new IllegalArgumentException("Cache key '" + key + "' is invalid");
        }
        return new CacheKey(key);
    }

    private static void checkKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
    }

    private static boolean isValid(String key) {
        // matches() requires the whole string to fit, so "abc1" passes but "abc1!" fails even
        // though its prefix matches.
        return pattern.matcher(key).matches();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheKey cacheKey = (CacheKey) o;
        return value.equals(cacheKey.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

}
