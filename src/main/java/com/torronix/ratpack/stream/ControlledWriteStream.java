package com.torronix.ratpack.stream;

import ratpack.func.Action;
import ratpack.func.Function;
import ratpack.stream.internal.BufferedWriteStream;
import ratpack.stream.internal.BufferingPublisher;

/**
 * A publisher whose items are written by the producer through a write stream. On the first request
 * the function is given the write stream and returns the control that is told of later requests and
 * of cancellation. Items written beyond the subscriber's demand are buffered until it is requested,
 * so the subscriber never gets more than it asked for; {@code getRequested()} of the write stream
 * is the demand not yet met. Buffered items left when the subscriber cancels go to the disposer.
 */
public final class ControlledWriteStream<T> extends BufferingPublisher<T> {

    public ControlledWriteStream(Action<? super T> disposer, Function<? super BufferedWriteStream<T>, ? extends StreamControl> control) {
        super(disposer, control);
    }
}
