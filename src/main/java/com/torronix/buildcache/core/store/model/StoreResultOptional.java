/*
 * Wraps a StoreResult that may be absent, using null inside for the empty case. getResult throws
 * IllegalStateException when empty, so check isPresent or isEmpty first.
 */
package com.torronix.buildcache.core.store.model;

public final class StoreResultOptional {

    public static StoreResultOptional empty() {
        return new StoreResultOptional(null);
    }

    /**
     * Passing null gives an empty wrapper, the same as empty().
     */
    public static StoreResultOptional of(StoreResult storeResult) {
        return new StoreResultOptional(storeResult);
    }

    private final StoreResult result;

    private StoreResultOptional(StoreResult storeResult) {
        this.result = storeResult;
    }

    public boolean isPresent() {
        return result != null;
    }

    public boolean isEmpty() {
        return result == null;
    }

    public StoreResult getResult() {
        if (isPresent()) {
            return result;
        }
        throw new IllegalStateException();
    }
}
