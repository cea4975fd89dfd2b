/*
 * Describes the cache-events/v1 call. The request carries a list of events, each pairing a
 * timestamp and an ordinal with a cache event descriptor. The response has no fields.
 */
package com.torronix.buildcache.rpc.node2controller;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;

import java.util.List;

import javax.validation.constraints.NotEmpty;

@com.torronix.annotations.Internal
public final class CacheEvents_1 extends Node2ControllerEndpoint<CacheEvents_1.Request, CacheEvents_1.Response> {

	CacheEvents_1() {
		super("cache-events/v1");
	}

	@com.torronix.annotations.Internal
	public static final class Request {

		/**
		 * When the request is validated, a null or empty list breaks this constraint.
		 */
		@NotEmpty
		public final List<Event<? extends CacheEventDescriptor>> events;

		/**
		 * Jackson binds the "events" property through this constructor. Each element's descriptor
		 * type is whatever CacheEventDescriptor deserializes to.
		 */
		@JsonCreator
		public Request(
			@JsonProperty("events") List<Event<? extends CacheEventDescriptor>> events
		) {
			this.events = events;
		}

		@com.torronix.annotations.Internal
		public static final class Event<T extends CacheEventDescriptor> {

			public final long timestamp;

			public final long ordinal;

			@NotEmpty
			public final T descriptor;

			public Event(
				@JsonProperty("timestamp") long timestamp,
				@JsonProperty("ordinal") long ordinal,
				@JsonProperty("descriptor") T descriptor
			) {
				this.timestamp = timestamp;
				this.ordinal = ordinal;
				this.descriptor = descriptor;
			}

			/**
			 * Same as the constructor, but lets callers skip naming T.
			 */
			public static <T extends CacheEventDescriptor> Event<T> of(
				long timestamp,
				long ordinal,
				T descriptor
			) {
				return new Event<>(timestamp, ordinal, descriptor);
			}

			@Override
			public String toString() {
				return "CacheEvents_1.Request.Event{" +
					"timestamp=" + timestamp +
					", ordinal=" + ordinal +
					", descriptor=" + descriptor +
					'}';
			}
		}
	}

	@com.torronix.annotations.Internal
	public static final class Response {

	}
}
