/*
 * Supplies a start instant; Guice injects RuntimeStartTimeProvider unless another binding exists.
 */
package com.torronix.ratpack.time2;

import com.google.inject.ImplementedBy;

import java.time.Instant;

@ImplementedBy(RuntimeStartTimeProvider.class)
public interface StartTimeProvider {

    Instant getStartTime();

}
