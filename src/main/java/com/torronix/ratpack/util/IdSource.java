package com.torronix.ratpack.util;

import java.security.SecureRandom;
import java.util.UUID;

import ratpack.exec.Blocking;
import ratpack.exec.Promise;

/**
 * Random values for identifiers, taken from a secure random source.
 */
public final class IdSource {

    private static final SecureRandom RANDOM = new SecureRandom();

    private IdSource() {
    }

    public static long randomLong() {
        return RANDOM.nextLong();
    }

    /**
     * A random UUID, made on a blocking thread since the secure source may block while it gathers
     * entropy.
     */
    public static Promise<UUID> randomUuid() {
        return Blocking.get(UUID::randomUUID);
    }
}
