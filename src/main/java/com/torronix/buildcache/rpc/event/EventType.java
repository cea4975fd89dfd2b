/*
 * Implemented by event enums; getType gives the payload type that Event.of checks.
 */
package com.torronix.buildcache.rpc.event;

import com.google.common.reflect.TypeToken;

public interface EventType {

    String name();

    TypeToken<?> getType();
}
