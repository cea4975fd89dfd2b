/*
 * Holds the pair of streams that user-facing messages go to, either the process's standard streams
 * or given ones, bound as a singleton so every component shares them.
 */
package com.torronix.buildcache.node;

import com.google.common.annotations.VisibleForTesting;

import java.io.PrintStream;

import javax.inject.Singleton;

@Singleton
public final class ConsoleLog {

    public final PrintStream stdout;
    public final PrintStream stderr;

    private ConsoleLog(PrintStream stdout, PrintStream stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public static ConsoleLog standardConsole() {
        return forStreams(System.out, System.err);
    }

    @VisibleForTesting
    public static ConsoleLog forStreams(PrintStream stdout, PrintStream stderr) {
        return new ConsoleLog(stdout, stderr);
    }
}
