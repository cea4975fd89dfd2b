package com.torronix.buildcache.node.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torronix.buildcache.node.NodeFixture;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Key files beside the PKCS#8 one the HTTPS test of BuildCacheNodeMainTest serves with.
 */
class SslFilesTest {

    @TempDir
    Path dir;

    @Test
    void readsPkcs1KeyAndRefusesMalformedOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        byte[] pkcs8 = key.getEncoded();
        // A PKCS#8 RSA key ends with its PKCS#1 RSAPrivateKey as the content of an octet string
        // whose header is 4 bytes long (04 82 hi lo) for a 2048 bit key.
        byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);

        PrivateKey fromPkcs1 = SslFiles.readPrivateKey(NodeFixture.pem(dir.resolve("pkcs1.key"), "RSA PRIVATE KEY", pkcs1).toFile());

        assertArrayEquals(pkcs8, fromPkcs1.getEncoded());
        SslFiles.MalformedKeyException e = assertThrows(SslFiles.MalformedKeyException.class,
            () -> SslFiles.readPrivateKey(NodeFixture.pem(dir.resolve("bad.key"), "PRIVATE KEY", Arrays.copyOf(pkcs8, 100)).toFile()));
        assertNull(e.format);
    }
}
