package com.torronix.ratpack.support;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the current config, replaced as a whole on each change and readable from any thread.
 */
public final class ConfigHolder<T> {

    private final AtomicReference<T> value = new AtomicReference<>();

    private ConfigHolder() {
    }

    public static <T> ConfigHolder<T> create() {
        return new ConfigHolder<>();
    }

    /**
     * The config last set, or null before the first set.
     */
    public T get() {
        return value.get();
    }

    public void set(T config) {
        value.set(config);
    }
}
