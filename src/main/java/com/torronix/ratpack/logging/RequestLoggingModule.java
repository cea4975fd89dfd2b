/*
 * Takes request ids from the X-Request-Id header and, whenever an execution starts, puts that id
 * and a fresh execution id into the logging MDC.
 */
package com.torronix.ratpack.logging;

import com.google.inject.AbstractModule;

import org.slf4j.MDC;

import ratpack.handling.RequestId;
import ratpack.logging.MDCInterceptor;
import com.torronix.ratpack.ids.UniqueId;

public final class RequestLoggingModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(RequestId.Generator.class).toInstance(RequestId.Generator.header("X-Request-Id"));
        bind(MDCInterceptor.class).toInstance(MDCInterceptor.withInit(execution -> {
            // Only executions that carry a RequestId get requestId; executionId is set for every
            // execution.
            execution.maybeGet(RequestId.TYPE).ifPresent(id -> {
                MDC.put("requestId", id.toString());
            });
            MDC.put("executionId", UniqueId.random().getValue());
        }));
    }
}
