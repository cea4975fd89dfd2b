/*
 * Request body for the target cache size, which must be present and at least 1.
 */
package com.torronix.buildcache.common.operation;

import com.torronix.annotations.Internal;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@Internal
public final class SetTargetSizeCommand {

    @NotNull
    @Min(1L)
    public Long targetCacheSize;

}
