/*
 * Represents a store lookup as either found, wrapping an EntryHandle that can stream the entry, or
 * not found, a shared singleton. The private constructor and private nested subclasses keep
 * outcomes to these two. Callers test isFound before getEntryHandle, which throws
 * UnsupportedOperationException on a not-found result.
 */
package com.torronix.buildcache.core.store.model;

public abstract class StoreLookupResult {

    public static StoreLookupResult notFound() {
        return NotFound.INSTANCE;
    }

    public static StoreLookupResult found(EntryHandle entryHandle) {
        // A new Found is built on each call because each wraps its own handle.
        return new Found(entryHandle);
    }

    private StoreLookupResult() {
    }

    public abstract boolean isFound();

    public abstract EntryHandle getEntryHandle();

    private final static class Found extends StoreLookupResult {

        private final EntryHandle entryHandle;

        private Found(EntryHandle entryHandle) {
            this.entryHandle = entryHandle;
        }

        @Override
        public boolean isFound() {
            return true;
        }

        @Override
        public EntryHandle getEntryHandle() {
            return entryHandle;
        }

        @Override
        public String toString() {
            // The text depends on the handle's own toString.
            return "StoreLookupResult.Found{" +
                    "entryHandle=" + entryHandle +
                    '}';
        }

    }

    private final static class NotFound extends StoreLookupResult {

        /**
         * NotFound has no state, so one instance is shared by every notFound call.
         */
        private static final StoreLookupResult INSTANCE = new NotFound();

        private NotFound() {
        }

        @Override
        public boolean isFound() {
            return false;
        }

        @Override
        public EntryHandle getEntryHandle() {
            throw new UnsupportedOperationException("not found result");
        }

        @Override
        public String toString() {
            return "StoreLookupResult.NotFound{}";
        }

    }

}
