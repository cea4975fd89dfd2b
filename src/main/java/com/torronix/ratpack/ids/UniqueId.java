/*
 * Builds 128-bit identifiers as 26-character lowercase, unpadded base32 strings, from two random
 * longs, a promised UUID or a given UUID, and checks strings against that shape. Each factory
 * packs two longs into 16 bytes in fromBits before encoding; equality, hashing and toString all
 * rest on the encoded string alone.
 */
package com.torronix.ratpack.ids;

import com.google.common.io.BaseEncoding;
import com.torronix.ratpack.util.IdSource;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;

import ratpack.exec.Promise;

public final class UniqueId {

    private static final int LONG_BYTES = 64 / 8;
    private static final BaseEncoding BASE32 = BaseEncoding.base32().lowerCase().omitPadding();
    /**
     * 16 bytes are 128 bits and each base32 character carries 5, so 128/5 rounds up to 26
     * characters once padding is omitted.
     */
    private static final int ENCODED_LENGTH = 26;

    private final String value;

    private UniqueId(String value) {
        this.value = value;
    }

    public static UniqueId random() {
        return fromBits(IdSource.randomLong(), IdSource.randomLong());
    }

    public static Promise<UniqueId> randomPromise() {
        return IdSource.randomUuid().map(UniqueId::fromUuid);
    }

    public static UniqueId fromUuid(UUID u) {
        return fromBits(u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    /**
     * ByteBuffer writes big-endian, so msb fills bytes 0-7 and lsb bytes 8-15; the same UUID
     * always yields the same string.
     */
    private static UniqueId fromBits(long msb, long lsb) {
        byte[] bytes = new byte[LONG_BYTES * 2];
        ByteBuffer.wrap(bytes)
            .putLong(msb)
            .putLong(lsb);

        String value = BASE32.encode(bytes);

        return new UniqueId(value);
    }

    /**
     * Returns the string if it is a validly encoded {@code UniqueId}.
     */
    public static Optional<String> validate(String string) {
        // Not the correct length
        if (string.length() != ENCODED_LENGTH) {
            return Optional.empty();
        }
        // Contains characters that aren't found in the base32 encoding alphabet.
        byte[] bytes;
        try {
            // Guava throws IllegalArgumentException for characters outside the configured
            // alphabet, which is turned into an empty result rather than propagated.
            bytes = BASE32.decode(string);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }

        if (bytes.length != LONG_BYTES * 2) {
            return Optional.empty();
        }

        return Optional.of(string);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UniqueId uniqueId = (UniqueId) o;

        return value.equals(uniqueId.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
