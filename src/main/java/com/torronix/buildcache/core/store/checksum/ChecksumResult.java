/*
 * Pairs a checksum string with the result of the work that consumed the checksummed content.
 */
package com.torronix.buildcache.core.store.checksum;

public final class ChecksumResult<T> {

    public final String checksum;
    public final T result;

    public ChecksumResult(String checksum, T result) {
        this.checksum = checksum;
        this.result = result;
    }

}
