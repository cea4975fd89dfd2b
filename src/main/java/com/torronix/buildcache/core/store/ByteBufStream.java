package com.torronix.buildcache.core.store;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.http.ClientErrorException;

/**
 * An upload body as given to the store. Items pass through unchanged. A failure of the body, such
 * as the client closing the connection mid-upload, is signalled as {@link SkipException#SHARED},
 * so the store skips the entry instead of reporting a server error. Client errors (e.g. a body
 * over the maximum size) pass unchanged, so the request is answered with their status.
 */
public final class ByteBufStream<T extends ByteBuf> implements Publisher<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ByteBufStream.class);

    private final Publisher<T> body;

    public ByteBufStream(Publisher<T> body) {
        this.body = body;
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        body.subscribe(new Subscriber<T>() {
            @Override
            public void onSubscribe(Subscription subscription) {
                subscriber.onSubscribe(subscription);
            }

            @Override
            public void onNext(T item) {
                subscriber.onNext(item);
            }

            @Override
            public void onError(Throwable error) {
                if (error instanceof ClientErrorException) {
                    subscriber.onError(error);
                } else {
                    LOGGER.debug("Failed to read upload body", error);
                    subscriber.onError(SkipException.SHARED);
                }
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }
        });
    }

}
