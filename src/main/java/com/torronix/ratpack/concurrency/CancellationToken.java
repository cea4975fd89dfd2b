/*
 * A cancellation flag that is read on demand. The or method combines two tokens and checks both on
 * each call, so the result reports cancelled as soon as either one does.
 */
package com.torronix.ratpack.concurrency;

public interface CancellationToken {

    boolean isCancelled();

    static CancellationToken notCancelled() {
        return () -> false;
    }

    static CancellationToken cancelled() {
        return () -> true;
    }

    default CancellationToken or(CancellationToken cancellationToken) {
        return () -> isCancelled() || cancellationToken.isCancelled();
    }

}
