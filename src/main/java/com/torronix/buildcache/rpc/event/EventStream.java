/*
 * Source of typed events, handed as a Reactive Streams Publisher to the callback given to read.
 * eventType recovers the enum class E from a TypeToken of EventStream<E>. It accepts only a
 * parameterized type whose raw type is EventStream and which has exactly one argument, and returns
 * that argument.
 */
package com.torronix.buildcache.rpc.event;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.reactivestreams.Publisher;

import ratpack.func.Action;
import ratpack.util.Types;

public interface EventStream<E extends Enum<E> & EventType> {

    TypeToken<EventStream> TYPE_TOKEN = Types.token(EventStream.class);

    static <E extends Enum<E> & EventType> Class<E> eventType(TypeToken<EventStream<E>> type) {
        Type javaType = type.getType();
        if (javaType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = ((ParameterizedType) javaType);
            Type rawType = parameterizedType.getRawType();
            if (rawType == EventStream.class) {
                Type[] typeArguments = parameterizedType.getActualTypeArguments();
                if (typeArguments.length == 1) {
                    Type typeArgument = typeArguments[0];
                    // For a token of EventStream<Foo> this returns Foo.class. The cast is
                    // unchecked, so the argument is assumed to be a plain class.
                    return (Class<E>) typeArgument;
                }
            }
        }

        // Reached for a raw EventStream token or any type other than a parameterized EventStream.
        throw new IllegalArgumentException(type + " is not a EventStream type");
    }

    void read(Action<? super Publisher<? extends Event<E>>> nextHandler) throws Exception;
}
