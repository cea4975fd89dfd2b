/*
 * Descriptor with no fields, so an instance carries no data.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.torronix.annotations.Internal;

@Internal
public final class PurgeStartEvent_1 implements CacheEventDescriptor {}
