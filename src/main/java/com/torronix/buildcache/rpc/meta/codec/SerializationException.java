/*
 * Unchecked wrapper Codec throws when Jackson cannot write an object.
 */
package com.torronix.buildcache.rpc.meta.codec;

public final class SerializationException extends RuntimeException {
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
