/*
 * Reports the JVM's start time, read once from the runtime management bean as epoch milliseconds
 * and kept as an Instant; the package-private constructor lets tests supply their own bean.
 */
package com.torronix.ratpack.time2;

import com.google.common.annotations.VisibleForTesting;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.Instant;

import javax.inject.Singleton;

@Singleton
public final class RuntimeStartTimeProvider implements StartTimeProvider {

    public final Instant startTime;

    public RuntimeStartTimeProvider() {
        this(ManagementFactory.getRuntimeMXBean());
    }

    @VisibleForTesting
    RuntimeStartTimeProvider(RuntimeMXBean runtimeMXBean) {
        startTime = Instant.ofEpochMilli(runtimeMXBean.getStartTime());
    }

    @Override
    public Instant getStartTime() {
        return startTime;
    }

}
