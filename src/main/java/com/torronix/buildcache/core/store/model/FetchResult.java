/*
 * Models a fetch outcome as either a hit carrying the found StoreEntry or a shared miss. The
 * private constructor keeps outcomes to these two nested classes, so callers check isPresent
 * before getEntry, which throws on a miss.
 */
package com.torronix.buildcache.core.store.model;

/**
 * Describes the result of a fetch.
 */
public abstract class FetchResult {

    private FetchResult() {
    }

    /**
     * Is the store result a hit?
     */
    public abstract boolean isPresent();

    public abstract StoreEntry getEntry();

    public static FetchResult hit(StoreEntry item) {
        return new Hit(item);
    }

    public static FetchResult miss() {
        // Miss holds no state, so one instance serves every call.
        return Miss.INSTANCE;
    }

    private static class Hit extends FetchResult {
        private final StoreEntry entry;

        public Hit(StoreEntry entry) {
            this.entry = entry;
        }

        @Override
        public boolean isPresent() {
            return true;
        }

        @Override
        public StoreEntry getEntry() {
            return entry;
        }
    }

    private final static class Miss extends FetchResult {

        private Miss() {
        }

        private static final FetchResult INSTANCE = new Miss();

        @Override
        public boolean isPresent() {
            return false;
        }

        @Override
        public StoreEntry getEntry() {
            // A miss has no entry, so asking for one is an error rather than a null.
            throw new UnsupportedOperationException();
        }
    }
}
