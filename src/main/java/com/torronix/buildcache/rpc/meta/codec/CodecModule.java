/*
 * Makes every injection of Codec yield the shared Codec.DEFAULT instance.
 */
package com.torronix.buildcache.rpc.meta.codec;

import com.google.inject.AbstractModule;

public final class CodecModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Codec.class).toInstance(Codec.DEFAULT);
    }
}
