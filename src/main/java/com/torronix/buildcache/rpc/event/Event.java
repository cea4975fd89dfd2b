/*
 * Pairs an enum event type with a payload and checks that the payload matches the type. Because
 * the constructor is private, of() is the only way to create one. of() accepts data only if it is
 * an instance of the raw class from the type's TypeToken. castData then returns the payload cast
 * to a caller-chosen class.
 */
package com.torronix.buildcache.rpc.event;

import com.google.common.reflect.TypeToken;

public final class Event<E extends Enum<E> & EventType> {

    private final E type;
    private final Object data;

    private Event(E type, Object data) {
        this.type = type;
        this.data = data;
    }

    public E getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public <T> T castData(Class<T> dataType) {
        return dataType.cast(data);
    }

    public static <E extends Enum<E> & EventType> Event<E> of(E type, Object data) {
        TypeToken<?> dataType = type.getType();
        // Only the raw class is compared, so generic arguments are not checked. Null data is
        // rejected because isInstance(null) returns false.
        if (dataType.getRawType().isInstance(data)) {
            return new Event<>(type, data);
        } else {
            throw new IllegalStateException(data + " is not a " + dataType.getType().getTypeName());
        }
    }

    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                '}';
    }
}
