package com.torronix.ratpack.util;

import java.util.Optional;
import java.util.function.Supplier;

import ratpack.exec.Promise;
import ratpack.func.Factory;
import ratpack.func.Function;

/**
 * Functions for {@link Promise#apply(Function)} over promises of optional values.
 */
public final class PromiseUtil {

    private PromiseUtil() {
    }

    /**
     * Maps a present value with {@code ifPresent}, and an absent one to the promise of
     * {@code fallback}. The result is a promise of that promise, for the caller to flatten.
     */
    public static <T, R> Function<Promise<Optional<T>>, Promise<Promise<R>>> orFallback(Factory<? extends Promise<R>> fallback, Function<? super T, ? extends Promise<R>> ifPresent) {
        return promise -> promise.map(optional -> {
            if (optional.isPresent()) {
                return ifPresent.apply(optional.get());
            } else {
                return fallback.create();
            }
        });
    }

    /**
     * Flat maps a present value with {@code ifPresent}; an absent one gives the value of
     * {@code ifAbsent}.
     */
    public static <T, R> Function<Promise<Optional<T>>, Promise<R>> firstPresent(Supplier<? extends R> ifAbsent, Function<? super T, ? extends Promise<R>> ifPresent) {
        return promise -> promise.flatMap(optional -> {
            if (optional.isPresent()) {
                return ifPresent.apply(optional.get());
            } else {
                return Promise.value(ifAbsent.get());
            }
        });
    }
}
