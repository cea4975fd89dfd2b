/*
 * Unchecked wrapper Codec throws when Jackson cannot parse its input.
 */
package com.torronix.buildcache.rpc.meta.codec;

public final class DeserializationException extends RuntimeException {
    public DeserializationException(Throwable cause) {
        super(cause);
    }
}
