/*
 * Result shown in the UI status area: an error flag plus a message that may contain HTML markup.
 */
package com.torronix.buildcache.node.ui;

import com.torronix.annotations.Internal;

@Internal
public class UiStatus {

    public final boolean error;
    public final String message;

    public UiStatus(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

}
