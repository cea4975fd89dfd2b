package com.torronix.ratpack.concurrency;

import java.util.Iterator;
import java.util.Optional;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

/**
 * An operation queue
 */
public interface OperationQueue {

    /**
     * Returns the next work item to perform.
     *
     * @return The next operation, or empty if the queue is known to be exhausted.
     */
    Promise<Optional<Operation>> next();

    /**
     * The iterator is created once, so the queue can be drained only once. Cancellation is checked
     * before each item, so draining stops after the current operation.
     */
    static OperationQueue from(Iterable<Operation> src, CancellationToken cancellationToken) {
        Iterator<Operation> it = src.iterator();
        return () -> Promise.value(!cancellationToken.isCancelled() && it.hasNext() ? Optional.of(it.next()) : Optional.empty());
    }

    default Operation drain() {
        return Operations.drain(this);
    }

}
