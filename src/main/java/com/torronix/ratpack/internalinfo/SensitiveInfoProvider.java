package com.torronix.ratpack.internalinfo;

import ratpack.func.Action;
import ratpack.handling.Chain;

/**
 * Interface for providers of sensitive Internal Info routes. InternalInfoHandlers mounts them under
 * the secure prefix, behind the sensitive info auth handler. Implementations must be registered
 * using Guice multibinder.
 */
public interface SensitiveInfoProvider extends Action<Chain> {
}
