package com.torronix.ratpack.metrics.transaction;

import com.google.common.base.Preconditions;

/**
 * Tags a request as a key transaction. A handler adds one to the request registry
 * ({@code request.add(KeyTransaction.of("..."))}); when the request closes, its outcome and
 * duration are recorded under the transaction's name.
 */
public final class KeyTransaction {
    private final String name;

    private KeyTransaction(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public static KeyTransaction of(String name) {
        return new KeyTransaction(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "KeyTransaction{" + name + '}';
    }
}
