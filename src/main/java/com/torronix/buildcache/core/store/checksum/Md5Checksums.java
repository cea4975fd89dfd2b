package com.torronix.buildcache.core.store.checksum;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.file.FileIo;
import ratpack.func.Function;
import ratpack.stream.Streams;

// This class is not used for any cryptographic purposes
@SuppressFBWarnings(value = "SECMD5", justification = "This class is not used for any cryptographic purposes")
public final class Md5Checksums {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static String toHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, high nibble first. Masking undoes sign
            // extension, so byte -1 gives "ff" and 0x3f gives "3f".
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    public static String hash(byte[] bytes) {
        MessageDigest digester = newDigest();
        digester.update(bytes);
        return toHex(digester.digest());
    }

    /**
     * Creates an operation that reads file from a filesystem and calculates its checksum.
     *
     * @param path a path to file
     * @return operation that emits checksum
     */
    public static Promise<String> hashFile(Path path) {
        Publisher<ByteBuf> bytes = FileIo.readStream(FileIo.open(path), PooledByteBufAllocator.DEFAULT, 4096);
        // Only the digest matters here. Every pooled buffer is released as soon as the tap has
        // read it.
        return checksumAndApply(bytes, p -> Streams.reduce(p, null, (v, buffer) -> {
            buffer.release();
            return null;
        })).map(r -> r.checksum);
    }

    /**
     * Creates a {@link ChecksumSource} that calculates a checksum and passes the publisher to the specified delegate.
     *
     * @param publisher content publisher
     * @return a source that can be used to access the checksum and content
     */
    public static ChecksumSource checksumStream(Publisher<? extends ByteBuf> publisher) {
        return new ChecksumSource() {
            @Override
            public <T> Promise<ChecksumResult<T>> apply(Function<? super Publisher<? extends ByteBuf>, ? extends Promise<T>> f) {
                return checksumAndApply(publisher, f);
            }
        };
    }

    static <T> Promise<ChecksumResult<T>> checksumAndApply(
        Publisher<? extends ByteBuf> publisher,
        Function<? super Publisher<? extends ByteBuf>, ? extends Promise<T>> f
    ) {
        // A new digest per call, because a MessageDigest holds mutable state.
        MessageDigest digester = newDigest();
        Publisher<? extends ByteBuf> tapped = Streams.wiretap(publisher, e -> {
            if (e.isData()) {
                // nioBuffer leaves the reader index alone, so downstream still sees every byte.
                digester.update(e.getItem().nioBuffer());
            }
        });
        // The digest is taken when f's promise completes. If f stops reading early, the checksum
        // covers only the bytes read so far.
        return Promise.flatten(() -> f.apply(tapped)).map(r -> {
            byte[] digest = digester.digest();
            String checksum = toHex(digest);
            return new ChecksumResult<>(checksum, r);
        });
    }

    private static MessageDigest newDigest() {
        try {
            // See above: This class is not used for any cryptographic purposes
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private Md5Checksums() {
    }

}
