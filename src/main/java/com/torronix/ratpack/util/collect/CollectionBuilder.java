package com.torronix.ratpack.util.collect;

import com.torronix.ratpack.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builds unmodifiable lists.
 */
public final class CollectionBuilder {

    private CollectionBuilder() {
    }

    /**
     * The list the builder adds to, unmodifiable once built.
     */
    public static <T> List<T> build(Consumer<? super List<T>> builder) {
        List<T> list = new ArrayList<>();
        builder.accept(list);
        return Collections.unmodifiableList(list);
    }

    /**
     * Each element mapped, in iteration order.
     */
    public static <T, R> List<R> transform(Collection<? extends T> source, Function<? super T, ? extends R> function) {
        return Collections.unmodifiableList(CollectionUtil.transform(source, function));
    }
}
