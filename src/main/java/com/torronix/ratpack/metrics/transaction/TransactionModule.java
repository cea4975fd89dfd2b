package com.torronix.ratpack.metrics.transaction;

import com.google.inject.AbstractModule;

/**
 * Binds the recorder the request timing handler reports key transactions to.
 */
public final class TransactionModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(KeyTransactionRecorder.class);
    }
}
