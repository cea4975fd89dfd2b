/*
 * A named source of external data that reports a status; by default it reports DISABLED under its
 * runtime class's simple name.
 */
package com.torronix.ratpack.externaldata;

public interface DataProvider {

    default String name() {
        return getClass().getSimpleName();
    }

    default DataProviderStatus status() {
        return DataProviderStatus.disabled();
    }
}
