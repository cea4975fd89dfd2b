package com.torronix.ratpack.appmeta.version;

import java.time.Instant;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The time the application started, taken when this is first created.
 */
@Singleton
public final class AppStartTime {

    public final Instant startTime;

    @Inject
    public AppStartTime() {
        this.startTime = Instant.now();
    }
}
