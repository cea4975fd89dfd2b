/*
 * Non-instantiable holder of a static collection-mapping helper.
 */
package com.torronix.ratpack.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Each element mapped, in iteration order, into a new list.
     */
    public static <T, R> List<R> transform(Collection<? extends T> source, Function<? super T, ? extends R> function) {
        // Presized to the source's size, so adding every mapped element never grows the list; a
        // null element is passed to the function as is.
        List<R> result = new ArrayList<>(source.size());
        for (T element : source) {
            result.add(function.apply(element));
        }
        return result;
    }
}
