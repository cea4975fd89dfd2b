/*
 * Describes the second catalog RPC, whose request is empty and whose response is a stream of typed
 * events rather than one body. Each Events constant pairs an event with the payload class it
 * carries. CATALOG carries a whole key list, while ADD and REMOVE each carry a single key.
 */
package com.torronix.buildcache.rpc.node2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.reflect.TypeToken;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.event.EventStream;
import com.torronix.buildcache.rpc.event.EventType;

import java.util.List;

import javax.validation.constraints.NotBlank;

import ratpack.util.Types;

/**
 * RPC at "cache-node/node-2-node-api/get-cache-catalog/v2".
 */
public final class GetCacheCatalog_2 extends Node2NodeMethod<GetCacheCatalog_2.Request, EventStream<GetCacheCatalog_2.Events>> {

    GetCacheCatalog_2() {
        super("get-cache-catalog/v2");
    }

    @Internal
    public static final class Request {
    }

    @Internal
    public enum Events implements EventType {
        CATALOG(Catalog.class),
        ADD(Add.class),
        REMOVE(Remove.class);

        /**
         * Wraps the payload class given to the constant via ratpack Types.token and is handed out
         * through getType.
         */
        public final TypeToken<?> type;

        Events(Class<?> type) {
            this.type = Types.token(type);
        }

        @Override
        public TypeToken<?> getType() {
            return type;
        }
    }

    @Internal
    public static final class Catalog {
        /**
         * Each key must not be blank, but the list itself has no null check.
         */
        public final List<@NotBlank String> keys;

        public Catalog(@JsonProperty("keys") List<String> keys) {
            this.keys = keys;
        }
    }

    @Internal
    public static final class Add {
        @NotBlank
        public final String key;

        public Add(@JsonProperty("key") String key) {
            this.key = key;
        }
    }

    @Internal
    public static final class Remove {
        @NotBlank
        public final String key;

        public Remove(@JsonProperty("key") String key) {
            this.key = key;
        }
    }

}
