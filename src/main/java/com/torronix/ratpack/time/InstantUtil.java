package com.torronix.ratpack.time;

/**
 * Minimum and maximum of two comparable values, such as instants or durations.
 */
public final class InstantUtil {

    private InstantUtil() {
    }

    /**
     * The earlier (smaller) of the two; the first when they are equal.
     */
    public static <T extends Comparable<? super T>> T min(T a, T b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * The later (larger) of the two; the first when they are equal.
     */
    public static <T extends Comparable<? super T>> T max(T a, T b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
