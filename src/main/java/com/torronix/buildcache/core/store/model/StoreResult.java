/*
 * Describes a store operation as one of three outcomes: stored, with the entry and whether it
 * replaced one; skipped; or failed. For each of the three nested outcomes exactly one of isStored,
 * isSkipped and isFailed returns true, and isOverwrite can be true only for a stored result.
 * Skipped and failed carry no data, so each is a shared singleton, and getEntry on them throws
 * UnsupportedOperationException.
 */
package com.torronix.buildcache.core.store.model;

/**
 * Describes the result of a store operation.
 */
public abstract class StoreResult {

    /**
     * Is the result successfully stored within the cache?
     */
    public abstract boolean isStored();

    /**
     * Did the store result overwrite an existing entry?
     */
    public abstract boolean isOverwrite();

    /**
     * Has the store result been skipped?
     */
    public abstract boolean isSkipped();

    /**
     * Is the store result a failure?
     */
    public abstract boolean isFailed();

    /**
     * Returns the entry that was stored.
     *
     * <p>If this is a non-succesful result, an {@link UnsupportedOperationException} will be thrown.</p>
     */
    public abstract StoreEntry getEntry();

    /**
     * overwrite only affects isOverwrite; for example, stored(entry, true) reports isStored and
     * isOverwrite as true and isSkipped and isFailed as false.
     */
    public static StoreResult stored(StoreEntry storeEntry, boolean overwrite) {
        return new Stored(storeEntry, overwrite);
    }

    public static StoreResult skipped() {
        return Skipped.INSTANCE;
    }

    public static StoreResult failed() {
        return Failed.INSTANCE;
    }

    /**
     * The only outcome that holds an entry, so it is the only one whose getEntry returns a value.
     */
    private final static class Stored extends StoreResult {

        private final StoreEntry entry;
        private final boolean overwrite;

        public Stored(StoreEntry entry, boolean overwrite) {
            this.entry = entry;
            this.overwrite = overwrite;
        }

        @Override
        public boolean isStored() {
            return true;
        }

        @Override
        public boolean isOverwrite() {
            // Reports the flag passed to stored(), so callers can tell a fresh entry from a
            // replaced one.
            return overwrite;
        }

        @Override
        public boolean isSkipped() {
            return false;
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public StoreEntry getEntry() {
            return entry;
        }
    }

    /**
     * Stateless, so skipped() hands out this one instance each time.
     */
    private final static class Skipped extends StoreResult {

        private static final StoreResult INSTANCE = new Skipped();

        @Override
        public boolean isStored() {
            return false;
        }

        @Override
        public boolean isSkipped() {
            return true;
        }

        @Override
        public boolean isOverwrite() {
            // A skipped store wrote nothing, so it cannot have replaced an entry.
            return false;
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public StoreEntry getEntry() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Stateless like Skipped, so failed() also returns a single shared instance.
     */
    private final static class Failed extends StoreResult {

        private static final StoreResult INSTANCE = new Failed();

        @Override
        public boolean isStored() {
            return false;
        }

        @Override
        public boolean isSkipped() {
            return false;
        }

        @Override
        public boolean isOverwrite() {
            // A failed store did not write, so overwrite is always false here.
            return false;
        }

        @Override
        public boolean isFailed() {
            return true;
        }

        @Override
        public StoreEntry getEntry() {
            throw new UnsupportedOperationException();
        }
    }

}
