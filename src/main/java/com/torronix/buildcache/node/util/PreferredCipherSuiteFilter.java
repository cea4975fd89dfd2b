package com.torronix.buildcache.node.util;

import io.netty.handler.ssl.CipherSuiteFilter;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

// moves the preferred cipher suite to the front of the supported cipher suites
public final class PreferredCipherSuiteFilter implements CipherSuiteFilter {

    private final static String PREFERRED_CIPHER = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";

    @Override
    public String[] filterCipherSuites(Iterable<String> ciphers, List<String> defaultCiphers, Set<String> supportedCiphers) {
        String[] result = SupportedCipherSuiteFilter.INSTANCE.filterCipherSuites(ciphers, defaultCiphers, supportedCiphers);
        // -1 when the suite is not among the supported ones. Like index 0, this leaves the order
        // as it is.
        int idx = ArrayUtils.indexOf(result, PREFERRED_CIPHER);
        return moveToFront(idx, result);
    }

    private String[] moveToFront(int idx, String[] result) {
        if (idx <= 0) {
            return result;
        }
        // this is the index we want to have at the front
        // We want to move this value to the front without the presence of duplicates in the result set.
        String[] swapped = new String[result.length];
        swapped[0] = result[idx];
        // Example: [A, B, P, C] with idx 2 gives [P, A, B, C]. A and B shift up one slot, and C
        // keeps slot 3.
        System.arraycopy(result, 0, swapped, 1, idx);
        System.arraycopy(result, idx + 1, swapped, 1 + idx, result.length - idx - 1);
        return swapped;
    }
}
