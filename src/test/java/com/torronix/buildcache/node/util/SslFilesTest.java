package com.torronix.buildcache.node.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslFilesTest {

    @TempDir
    Path dir;

    @Test
    void readsPkcs8AndPkcs1KeysAndRefusesMalformedOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        byte[] pkcs8 = key.getEncoded();
        // A PKCS#8 RSA key ends with its PKCS#1 RSAPrivateKey as the content of an octet string
        // whose header is 4 bytes long (04 82 hi lo) for a 2048 bit key.
        byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);

        PrivateKey fromPkcs8 = SslFiles.readPrivateKey(pem("pkcs8.key", "PRIVATE KEY", pkcs8));
        PrivateKey fromPkcs1 = SslFiles.readPrivateKey(pem("pkcs1.key", "RSA PRIVATE KEY", pkcs1));

        assertArrayEquals(pkcs8, fromPkcs8.getEncoded());
        assertArrayEquals(pkcs8, fromPkcs1.getEncoded());
        SslFiles.MalformedKeyException e = assertThrows(SslFiles.MalformedKeyException.class,
            () -> SslFiles.readPrivateKey(pem("bad.key", "PRIVATE KEY", Arrays.copyOf(pkcs8, 100))));
        assertNull(e.format);
    }

    private File pem(String name, String label, byte[] der) throws Exception {
        String text = "-----BEGIN " + label + "-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
            + "\n-----END " + label + "-----\n";
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.US_ASCII)).toFile();
    }
}
