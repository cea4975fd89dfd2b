/*
 * Serves one RPC endpoint over HTTP. handle checks the request content type and stores it as a
 * RequestFormat in the request registry, then negotiates a response type before dispatchRequest
 * runs. dispatchRequest chains session lookup, body deserialization, the endpoint's own handler
 * and sendResponse as promises, so each step starts only after the previous one succeeds.
 * sendResponse writes a JSON or Smile body, a raw stream, or server-sent events merged with heart
 * beats. Metrics for each request that reaches handle are recorded when the connection closes.
 */
package com.torronix.buildcache.rpc.meta.server;

import com.google.common.reflect.TypeToken;
import com.torronix.buildcache.rpc.error.RpcErrorResponse;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.event.Event;
import com.torronix.buildcache.rpc.event.EventStream;
import com.torronix.buildcache.rpc.event.EventType;
import com.torronix.buildcache.rpc.event.ResponseBody;
import com.torronix.buildcache.rpc.meta.RpcConstants;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.codec.DeserializationException;
import com.torronix.buildcache.rpc.meta.metrics.CallStats;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;
import com.torronix.ratpack.concurrency.SubscriptionRegistry;
import com.torronix.ratpack.http.CacheHeaders;
import com.torronix.ratpack.stream.ControlledWriteStream;
import com.torronix.ratpack.stream.PublisherBuffering;
import com.torronix.ratpack.stream.StreamControl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.validation.ConstraintViolationException;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.http.internal.HttpHeaderConstants;
import ratpack.sse.ServerSentEvents;
import ratpack.stream.Streams;
import ratpack.stream.TransformablePublisher;

public final class RpcEndpointHandler<REQ, RES, SES> implements Handler {

	private static final Logger log = LoggerFactory.getLogger(RpcEndpointHandler.class);

	private final RpcEndpoint<REQ, RES, SES> endpoint;
	private final Codec serialization;
	private final MetricsListener metricsSink;
	private final ByteBufAllocator allocator;
	private final SessionValidator<SES> sessionValidator;
	/**
	 * Used only to wrap the merged event publisher before it is rendered.
	 */
	private final SubscriptionRegistry cancelSubscriptionOnStopService;

	/**
	 * Source of the current time for call durations and heart-beat timing.
	 */
	private final Clock clock;

	public RpcEndpointHandler(
		RpcEndpoint<REQ, RES, SES> endpoint,
		Codec serialization,
		MetricsListener metricsSink,
		ByteBufAllocator allocator,
		SessionValidator<SES> sessionValidator,
		SubscriptionRegistry cancelSubscriptionOnStopService,
		Clock clock
	) {
		this.endpoint = endpoint;
		this.metricsSink = metricsSink;
		this.serialization = serialization;
		this.allocator = allocator;
		this.sessionValidator = sessionValidator;
		this.cancelSubscriptionOnStopService = cancelSubscriptionOnStopService;
		this.clock = clock;
	}

	@Override
	public final void handle(Context ctx) throws Exception {
		log.debug(
			"received request from {} to {} of {} bytes",
			CacheHeaders.clientAddress(ctx),
			ctx.getRequest().getPath(),
			ctx.header(HttpHeaderNames.CONTENT_LENGTH).map(Integer::parseInt).orElse(-1)
		);

		// Applies to every response kind, including the streamed ones.
		ctx.getResponse().noCompress();

		// Runs once the connection closes, after any response kind. A response without
		// Content-Length is recorded as length -1. Any status other than 200 is flagged, so a 415
		// from the content-type check below counts too.
		ctx.onClose(outcome -> {
			Long responseLength = Optional.ofNullable(outcome.getResponse().getHeaders().get(HttpHeaderNames.CONTENT_LENGTH)).map(Long::valueOf).orElse(-1L);
			metricsSink.recordReceived(
				endpoint.descriptor,
				new CallStats(
					responseLength,
					ctx.getRequest().getContentLength(),
					Duration.between(ctx.getRequest().getTimestamp(), clock.instant()),
					outcome.getResponse().getStatus().getCode() != 200
				)
			);
		});

		// The match is exact: a missing header or "application/json; charset=utf-8" fails both
		// tests and gets 415.
		final String contentType = ctx.getRequest().getHeaders().get(HttpHeaderNames.CONTENT_TYPE);
		final RequestFormat requestFormat;
		if (HttpHeaderValues.APPLICATION_JSON.toString().equals(contentType)) {
			requestFormat = RequestFormat.JSON;
		} else if (RpcConstants.SMILE_CONTENT_TYPE.toString().equals(contentType)) {
			requestFormat = RequestFormat.SMILE;
		} else {
			ctx.clientError(HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE.code());
			return;
		}

		// Stored here so parseRequest can choose the decoder later, after the promise chain has
		// started.
		ctx.getRequest().add(requestFormat);

		// Negotiates on the Accept header. Raw-stream and event-stream endpoints each offer one
		// type. Plain endpoints offer JSON or Smile and record the choice as a ResponseFormat for
		// sendResponse.
		ctx.byContent(spec -> {
			if (endpoint.descriptor.isRawStream()) {
				spec.type(RpcConstants.RAW_STREAM_CONTENT_TYPE.toString(), () -> dispatchRequest(ctx));
			} else {
				if (endpoint.descriptor.isEventStream()) {
					spec.type(HttpHeaderConstants.TEXT_EVENT_STREAM_CHARSET_UTF_8.toString(), () -> dispatchRequest(ctx));
				} else {
					spec.json(() -> {
						ctx.getRequest().add(ResponseFormat.JSON);
						dispatchRequest(ctx);
					});

					spec.type(RpcConstants.SMILE_CONTENT_TYPE.toString(), () -> {
						ctx.getRequest().add(ResponseFormat.SMILE);
						dispatchRequest(ctx);
					});
				}
			}
		});
	}

	private void dispatchRequest(Context ctx) {
		this
			.authenticateSession(ctx)
			.then(session -> {
				// The body is read only after the session resolves, so a request with no valid
				// session is never deserialized. For endpoints without sessions, the endpoint
				// receives a null session.
				this.parseRequest(ctx).flatMap(req -> endpoint.handle(ctx, req, session)).then(res -> this.sendResponse(ctx, res));
			});
	}

	private enum RequestFormat {
		JSON, SMILE
	}

	private enum ResponseFormat {
		JSON, SMILE
	}

	/**
	 * A missing header throws at once, before any promise exists. An unknown token throws inside
	 * the promise. Both produce INVALID_SESSION, with different messages.
	 */
	private Promise<SES> authenticateSession(Context ctx) {
		if (endpoint.requiresSession()) {
			String sessionTokenString = ctx.getRequest().getHeaders().get(RpcConstants.SESSION_TOKEN_HEADER);
			if (sessionTokenString == null) {
				throw new RpcErrorResponseException(
					RpcErrorResponse.Type.INVALID_SESSION,
					"No X-Build-Cache-Node-Session-Token provided"
				);
			}
			return sessionValidator.findSession(new RpcSessionToken(sessionTokenString))
				.map(optional -> optional.orElseThrow(() -> {
						throw new RpcErrorResponseException(
							RpcErrorResponse.Type.INVALID_SESSION,
							"Invalid session token"
						);
					})
				);
		} else {
			// The session argument of endpoint.handle is null on this path.
			return Promise.ofNull();
		}
	}

	private Promise<REQ> parseRequest(Context ctx) {
		// flatten defers reading the registry and body until the promise runs. Decoding failures,
		// and constraint violations raised while the body is read or decoded, become
		// INVALID_REQUEST errors.
		return Promise.flatten(() -> {
			final RequestFormat requestFormat = ctx.getRequest().get(RequestFormat.class);

			return ctx.getRequest().getBody().map(body -> {
				final REQ req;
				if (requestFormat == RequestFormat.JSON) {
					req = serialization.deserializeFromJsonBuffer(endpoint.descriptor.requestType, body.getBuffer());
				} else if (requestFormat == RequestFormat.SMILE) {
					req = serialization.deserializeFromSmile(endpoint.descriptor.requestType, body.getBuffer());
				} else {
					throw new UnsupportedOperationException();
				}
				return req;
			});
		}).onError(DeserializationException.class, ex -> {
			throw new RpcErrorResponseException(RpcErrorResponse.Type.INVALID_REQUEST, "unable to deserialize request payload");
		}).onError(ConstraintViolationException.class, ex -> {
			throw new RpcErrorResponseException(RpcErrorResponse.Type.INVALID_REQUEST, "validation of request body failed: " + ex.getMessage());
		});
	}

	private void sendResponse(Context ctx, RES response) throws Exception {
		// Only plain descriptors use the ResponseFormat stored during negotiation. Streaming
		// descriptors fall through to the checks below.
		if (endpoint.descriptor.isPlain()) {
			final ByteBuf body;
			final ResponseFormat responseFormat = ctx.getRequest().get(ResponseFormat.class);
			final CharSequence contentType;
			if (responseFormat == ResponseFormat.JSON) {
				contentType = HttpHeaderValues.APPLICATION_JSON;
				body = serialization.serializeToJsonBuffer(response, allocator);
			} else if (responseFormat == ResponseFormat.SMILE) {
				contentType = RpcConstants.SMILE_CONTENT_TYPE;
				body = serialization.serializeToSmile(response, allocator);
			} else {
				throw new UnsupportedOperationException();
			}
			// Guarded so requestDuration is computed only when debug logging is on.
			if (log.isDebugEnabled()) {
				log.debug("sending response of {} bytes ({}ms)", body.readableBytes(), requestDuration(ctx).toMillis());
			}
			ctx.getResponse().contentType(contentType).send(body);
			return;
		}

		final Optional<? extends ResponseBody> rawStreamOpt = endpoint.descriptor.asRawStream(response);
		if (rawStreamOpt.isPresent()) {
			CacheHeaders.prepareStreamingResponse(ctx);

			// Ratpack promises are lazy: subscribing with a no-op is what makes send actually run.
			rawStreamOpt.get().send(ctx).then(Action.noop());
			return;
		}

		final Optional<? extends EventStream<?>> eventStreamOpt = endpoint.descriptor.asEventStream(response);
		if (eventStreamOpt.isPresent()) {
			CacheHeaders.prepareStreamingResponse(ctx);

			this.streamEvents(eventStreamOpt.get(), ctx);
			return;
		}

		// Reached when the descriptor is neither plain nor yields a raw or event stream for this
		// response.
		throw new IllegalStateException("Unhandled response type for descriptor: " + endpoint.descriptor);
	}

	/**
	 * A single shared event instance, recognised by identity when rendering, so no per-beat
	 * allocation or serialization is needed.
	 */
	private static class HeartBeat {

		private static final Event<HeartBeatEventType> heartBeatEvent = Event.of(HeartBeatEventType.HEART_BEAT, new HeartBeat());

		enum HeartBeatEventType implements EventType {
			HEART_BEAT;

			private static final TypeToken<HeartBeat> type = TypeToken.of(HeartBeat.class);

			@Override
			public TypeToken<?> getType() {
				return type;
			}
		}
	}

	private void streamEvents(EventStream<?> eventStream, Context ctx) throws Exception {
		eventStream.read(publisher -> {
			// Holds the time of the last data event. It becomes null once upstream completes or
			// fails, and the heart-beat task reads that null as its signal to complete.
			final AtomicReference<Instant> lastItemAtRef = new AtomicReference<>(clock.instant());
			final Publisher<? extends Event<?>> forkedEvents = PublisherBuffering.fork(
				publisher,
				0,
				1,
				Action.noop())
				.wiretap(streamEvent -> {
					if (streamEvent.isComplete() || streamEvent.isError()) {
						lastItemAtRef.set(null);
						return;
					}
					if (streamEvent.isData()) {
						lastItemAtRef.set(clock.instant());
					}
				});
			// Every 3 seconds, emit a heart beat if no event was sent in the last 10 seconds.
			ControlledWriteStream<Event<?>> heartBeatEvents = new ControlledWriteStream<>(Action.noop(), write -> {

				// Runs at once and then every 3 seconds between runs. If the last data came at
				// t=0, checks at 0, 3, 6 and 9 pass silently. At 12, 12 is after 10, so a beat is
				// sent and lastItemAt becomes 22. The next beat needs a time after 32, so it comes
				// at the check at 33. Beats are written only while the subscriber has demand.
				final ScheduledFuture<?> scheduledFuture = ExecController.require().getExecutor().scheduleWithFixedDelay(
					() -> {
						Instant lastItemAt = lastItemAtRef.get();
						if (lastItemAt == null) {
							write.complete();
							return;
						}

						final Instant now = clock.instant();
						if (write.getRequested() > 0 && now.isAfter(lastItemAt.plus(Duration.ofSeconds(10)))) {
							// updateAndGet keeps a null written by a completion that raced in, so
							// the completion signal is not overwritten.
							lastItemAtRef.updateAndGet(current -> current == null ? null : now.plus(Duration.ofSeconds(10)));
							write.item(HeartBeat.heartBeatEvent);
						}
					},
					0,
					3,
					TimeUnit.SECONDS
				);

				// request is empty because demand is read from write.getRequested() on each tick.
				// cancel stops the scheduled task without interrupting a running tick.
				return new StreamControl() {
					@Override
					public void request(long n) {
					}

					@Override
					public void cancel() {
						scheduledFuture.cancel(false);
					}
				};
			});

			final TransformablePublisher<Event<?>> merged = Streams.merge(forkedEvents, heartBeatEvents);
			final Publisher<Event<?>> cancellingOnClose = this.cancelSubscriptionOnStopService.track(merged);
			ctx.render(
				ServerSentEvents.serverSentEvents(
					cancellingOnClose,
					sse -> {
						// Heart beats become SSE comments, which clients ignore. Other events are
						// named by their type and carry JSON data.
						if (sse.getItem() == HeartBeat.heartBeatEvent) {
							sse.comment("Heart beat");
						} else {
							sse.event(sse.getItem().getType().name());
							sse.data(serialization.serializeToJson(sse.getItem().getData()));
						}
					}
				)
			);
		});
	}

	/**
	 * Time from when the request arrived until now, used only in the debug log.
	 */
	private Duration requestDuration(Context ctx) {
		return Duration.between(ctx.getRequest().getTimestamp(), clock.instant());
	}

}
