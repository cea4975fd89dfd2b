/*
 * Converts megabyte counts to bytes and renders byte counts as short strings with one decimal
 * place and binary units from KB to EB.
 */
package com.torronix.buildcache.common.backoff;

import java.util.Locale;

/**
 * Byte size conversions. A megabyte here is 1024 * 1024 bytes.
 */
public final class ByteFormatter {

    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = KILOBYTE * 1024;

    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private ByteFormatter() {
    }

    public static long fromMegabytes(long megabytes) {
        // multiplyExact throws ArithmeticException instead of wrapping when megabytes exceeds
        // Long.MAX_VALUE / 1048576.
        return Math.multiplyExact(megabytes, MEGABYTE);
    }

    /**
     * Human readable size, e.g. 512 gives "512 B" and 1572864 gives "1.5 MB".
     */
    public static String format(long bytes) {
        // Negative counts also take this branch, so -5 gives "-5 B".
        if (bytes < KILOBYTE) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = -1;
        while (value >= KILOBYTE && unit < UNITS.length - 1) {
            value /= KILOBYTE;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

}
