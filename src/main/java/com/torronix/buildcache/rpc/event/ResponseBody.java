/*
 * Exposes a response body through read, which gives a Body (content length plus a publisher of
 * ByteBuf chunks) to a reader that returns a promise. send uses read to stream that body to the
 * HTTP response without compression, setting Content-Length first. Its promise resolves with the
 * length once the response closes. EMPTY supplies a zero-length body with no chunks.
 */
package com.torronix.buildcache.rpc.event;

import com.google.common.reflect.TypeToken;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaderNames;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.handling.Context;
import ratpack.stream.Streams;
import ratpack.util.Types;

public interface ResponseBody {

    TypeToken<ResponseBody> TYPE_TOKEN = Types.token(ResponseBody.class);

    interface Body {
        long getContentLength();

        Publisher<ByteBuf> getChunks();

        static Body of(long contentLength, Publisher<ByteBuf> publisher) {
            return new Body() {
                public long getContentLength() {
                    return contentLength;
                }

                public Publisher<ByteBuf> getChunks() {
                    return publisher;
                }
            };
        }

        Body EMPTY_BODY = Body.of(0, Streams.empty());
    }

    ResponseBody EMPTY = new ResponseBody() {
        @Override
        public <T> Promise<T> read(Function<? super Body, ? extends Promise<T>> reader) {
            // Promise.flatten runs the reader only when the promise executes, and turns an
            // exception the reader throws into a failed promise.
            return Promise.flatten(() -> reader.apply(Body.EMPTY_BODY));
        }
    };

    <T> Promise<T> read(Function<? super Body, ? extends Promise<T>> reader);

    default Promise<Long> send(Context context) {
        return read(body -> Promise.async(down -> {
            // The promise completes only when the response closes, and it reports the declared
            // length rather than a count of bytes written.
            context.onClose(o -> down.success(body.getContentLength()));
            long contentLength = body.getContentLength();
            context.header(HttpHeaderNames.CONTENT_LENGTH, contentLength);
            // A zero length sends an empty response without subscribing to the chunk publisher.
            if (contentLength == 0) {
                context.getResponse().noCompress().send();
            } else {
                context.getResponse().noCompress().sendStream(body.getChunks());
            }
        }));
    }
}
