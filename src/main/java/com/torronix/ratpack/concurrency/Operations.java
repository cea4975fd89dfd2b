/*
 * Runs operations strictly in sequence. runAll applies the work to each item only after the
 * previous item's operation finishes, and drain keeps asking a queue for its next operation until
 * the queue answers empty.
 */
package com.torronix.ratpack.concurrency;

import java.util.Iterator;

import ratpack.exec.Operation;
import ratpack.func.Function;

public final class Operations {

    public static <T> Operation runAll(Iterable<T> things, Function<? super T, Operation> work) {
        // A fresh iterator is taken each time the returned operation runs; an empty iterable
        // completes at once.
        return Operation.of(() -> runFrom(things.iterator(), work));
    }

    private static <T> void runFrom(Iterator<T> things, Function<? super T, Operation> work) throws Exception {
        if (things.hasNext()) {
            work.apply(things.next()).then(() -> runFrom(things, work));
        }
    }

    public static Operation drain(OperationQueue queue) {
        return queue.next().operation(opOpt -> opOpt.ifPresent(op -> op.then(() -> drain(queue).then())));
    }

    private Operations() {
    }
}
