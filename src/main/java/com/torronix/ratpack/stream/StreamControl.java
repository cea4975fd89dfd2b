package com.torronix.ratpack.stream;

import org.reactivestreams.Subscription;

/**
 * The producer's side of a {@link ControlledWriteStream}: told of the subscriber's demand and of
 * its cancellation.
 */
public interface StreamControl extends Subscription {
}
