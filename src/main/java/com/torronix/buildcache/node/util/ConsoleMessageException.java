/*
 * Unchecked exception carrying lines of text meant for the console, plus a flag saying whether its
 * cause should be shown as well.
 */
package com.torronix.buildcache.node.util;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public final class ConsoleMessageException extends RuntimeException {

    public final boolean displayCauseOnConsole;
    public final List<String> messageLines;

    public ConsoleMessageException(List<String> messageLines, Throwable cause, boolean displayCauseOnConsole) {
        super(cause);
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list are not
        // seen, and it throws NullPointerException on a null line.
        this.messageLines = ImmutableList.copyOf(messageLines);
        this.displayCauseOnConsole = displayCauseOnConsole;
    }

    public ConsoleMessageException(String... messageLines) {
        // The varargs form has no cause and leaves the cause hidden.
        this(Arrays.asList(messageLines), null, false);
    }

}
