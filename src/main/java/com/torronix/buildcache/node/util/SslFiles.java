package com.torronix.buildcache.node.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Reads the node's SSL key and certificate files, using only the JDK's own classes.
 * The key is a PEM "PRIVATE KEY" (PKCS#8) or "RSA PRIVATE KEY" (PKCS#1, wrapped here into PKCS#8);
 * the certificate file is a PEM chain, the server certificate first.
 */
public final class SslFiles {

    private static final Pattern PEM_BLOCK = Pattern.compile(
        "-----BEGIN ([A-Z0-9 ]+)-----\\s*(.*?)-----END \\1-----", Pattern.DOTALL);

    private static final String PKCS8_LABEL = "PRIVATE KEY";
    private static final String PKCS1_LABEL = "RSA PRIVATE KEY";

    // AlgorithmIdentifier of rsaEncryption (OID 1.2.840.113549.1.1.1) with NULL parameters, DER encoded.
    private static final byte[] RSA_ALGORITHM_IDENTIFIER = {
        0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    // Key algorithms a PKCS#8 key may hold, tried in turn.
    private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "DSA"};

    private SslFiles() {
    }

    public static PrivateKey readPrivateKey(File file) throws IOException, MalformedKeyException {
        byte[] content = Files.readAllBytes(file.toPath());
        Matcher matcher = PEM_BLOCK.matcher(new String(content, StandardCharsets.US_ASCII));
        // Skips blocks that are not keys, such as "EC PARAMETERS" ahead of the key.
        while (matcher.find()) {
            String label = matcher.group(1);
            if (label.endsWith(PKCS8_LABEL)) {
                return readPemKey(label, matcher.group(2));
            }
        }
        // Binary content starting with an ASN.1 SEQUENCE is most likely a DER key.
        throw new MalformedKeyException(content.length > 0 && content[0] == 0x30 ? "DER (binary)" : null);
    }

    private static PrivateKey readPemKey(String label, String body) throws MalformedKeyException {
        switch (label) {
            case PKCS8_LABEL:
                return readPkcs8(decodeBase64(body));
            case PKCS1_LABEL:
                // An encrypted PKCS#1 key carries "Proc-Type: 4,ENCRYPTED" and "DEK-Info" headers.
                if (body.contains("ENCRYPTED")) {
                    throw new MalformedKeyException("encrypted PKCS#1");
                }
                return readPkcs8(pkcs1ToPkcs8(decodeBase64(body)));
            case "ENCRYPTED PRIVATE KEY":
                throw new MalformedKeyException("encrypted PKCS#8");
            case "EC PRIVATE KEY":
                throw new MalformedKeyException("SEC1 (EC)");
            case "OPENSSH PRIVATE KEY":
                throw new MalformedKeyException("OpenSSH");
            default:
                throw new MalformedKeyException(null);
        }
    }

    private static byte[] decodeBase64(String body) throws MalformedKeyException {
        try {
            return Base64.getDecoder().decode(body.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new MalformedKeyException(null, e);
        }
    }

    private static PrivateKey readPkcs8(byte[] der) throws MalformedKeyException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        GeneralSecurityException failure = null;
        for (String algorithm : KEY_ALGORITHMS) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw new MalformedKeyException(null, failure);
    }

    /**
     * PrivateKeyInfo ::= SEQUENCE { version INTEGER (0), algorithm AlgorithmIdentifier, privateKey OCTET STRING },
     * the PKCS#1 RSAPrivateKey being the content of the octet string.
     */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.writeBytes(new byte[]{0x02, 0x01, 0x00});
        content.writeBytes(RSA_ALGORITHM_IDENTIFIER);
        writeDer(content, 0x04, pkcs1);

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeDer(info, 0x30, content.toByteArray());
        return info.toByteArray();
    }

    private static void writeDer(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            // Long form: 0x80 | count of length bytes, then the length big-endian.
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.writeBytes(value);
    }

    public static X509Certificate[] readCertificates(File file) throws IOException, CertificateException {
        Collection<? extends Certificate> certificates;
        try (InputStream in = new ByteArrayInputStream(Files.readAllBytes(file.toPath()))) {
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        if (certificates.isEmpty()) {
            throw new CertificateException("No certificates found in " + file);
        }
        return certificates.toArray(new X509Certificate[0]);
    }

    /**
     * The key file could not be used. format names the recognised key format that cannot be used
     * (e.g. an encrypted key); null when the content is malformed or of an unknown encoding.
     */
    public static final class MalformedKeyException extends Exception {

        @Nullable
        public final String format;

        MalformedKeyException(@Nullable String format) {
            this(format, null);
        }

        MalformedKeyException(@Nullable String format, @Nullable Throwable cause) {
            super(format == null ? "Malformed or unknown private key encoding" : "Unsupported private key format: " + format, cause);
            this.format = format;
        }
    }
}
