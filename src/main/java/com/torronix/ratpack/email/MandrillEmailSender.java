/*
 * Sends an email by POSTing a JSON message to the configured endpoint through Ratpack's
 * HttpClient, then turns the JSON reply into a message id or an exception. send wraps sendRequest
 * as an Operation. sendRequest builds the body map, applies timeouts and the content type in the
 * request action, and routes the request through a shared metered throttle. It then parses the
 * reply. A failure at any step fails the promise.
 */
package com.torronix.ratpack.email;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.torronix.ratpack.metrics.ThrottleMetrics;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Map;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.func.Action;
import ratpack.http.HttpUrlBuilder;
import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;
import ratpack.http.client.RequestSpec;

public final class MandrillEmailSender implements EmailSender {

    private final MandrillConfig config;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final Throttle throttle;

    @Inject
    public MandrillEmailSender(MandrillConfig config, HttpClient http, ObjectMapper mapper,
                               MetricRegistry metricRegistry) {
        this.config = config;
        this.httpClient = http;
        this.objectMapper = mapper;
        // One throttle per sender instance, named after the class, limits how many send requests
        // run at once across all callers.
        this.throttle = ThrottleMetrics.createThrottle(metricRegistry, config.getThrottle(), getClass().getSimpleName());
    }

    /**
     * Resolves to the provider's id for the message. It fails with EmailSendException on a non-200
     * status or a rejected or invalid recipient.
     */
    public Promise<String> sendRequest(EmailDescriptor descriptor) {
        return httpClient
                .post(toUri(config.getSendMessageUrl()), toRequestAction(buildMessageBody(descriptor)))
                .throttled(throttle)
                .map(r -> parseResponse(r, descriptor));
    }

    @Override
    public Operation send(EmailDescriptor descriptor) {
        return sendRequest(descriptor).operation();
    }

    private ImmutableMap<String, Object> buildMessageBody(EmailDescriptor descriptor) {
        // The API key travels inside the JSON body, not in a header. Setting async to false asks
        // for the per-recipient result in the reply, which parseResponse inspects.
        return ImmutableMap.<String, Object>builder()
                .put("key", config.getApiKey())
                .put("async", false)
                .put("message", ImmutableMap.<String, Object>builder()
                        .put("html", descriptor.body.html)
                        .put("text", descriptor.body.text)
                        .put("subject", descriptor.subject)
                        .put("from_name", descriptor.fromName)
                        .put("from_email", descriptor.fromEmail)
                        .put("to", ImmutableList.of(ImmutableMap.of("email", descriptor.toEmail, "type", "to")))
                        .put("headers", ImmutableMap.of("Reply-To", descriptor.replyToEmail))

                        .put("track_clicks", false)
                        .put("important", true)
                        .build())
                .build();
    }

    private Action<? super RequestSpec> toRequestAction(Map<String, Object> body) {
        // Timeouts come from config on every request. Serialising the map may throw a Jackson
        // exception, which Action permits and which then fails the request promise.
        return r -> r
                .readTimeout(Duration.ofMillis(config.getReadTimeoutMillis()))
                .connectTimeout(Duration.ofMillis(config.getConnectionTimeoutMillis()))
                .getBody()
                .type("application/json")
                .bytes(objectMapper.writeValueAsBytes(body));
    }

    private String parseResponse(ReceivedResponse r, EmailDescriptor emailDescriptor) throws IOException {
        // The body is parsed before the status check so that error replies, which are also JSON,
        // can be read. Non-JSON bodies fail here with an IOException.
        JsonNode root = objectMapper.readTree(r.getBody().getText());

        // Any status other than 200 is treated as an error object with code, status, name and
        // message fields. These are copied into the exception text along with the descriptor
        // summary.
        if (r.getStatusCode() != HttpResponseStatus.OK.code()) {
            int errorCode = root.get("code").intValue();
            String errorStatus = root.get("status").textValue();
            String errorName = root.get("name").textValue();
            String errorMessage = root.get("message").textValue();

            throw new EmailSendException(String.format("Sending %s failed: %s (%s code %d): %s.",
                    emailDescriptor, errorName, errorStatus, errorCode, errorMessage));
        }

        // On success the root is iterated as an array of per-recipient results. For example,
        // [{"status":"rejected","reject_reason":"spam"}] throws, while a "sent" status passes on.
        root.forEach(jsonNode -> {
            String status = jsonNode.get("status").textValue();
            if (status.equals("rejected") || status.equals("invalid")) {
                String rejectReason = jsonNode.get("reject_reason").textValue();
                throw new EmailSendException(String.format("Sending %s failed: %s: %s.", emailDescriptor, status, rejectReason));
            }
        });

        // Returns the first entry's _id. For example, [{"status":"sent","_id":"abc"}] yields
        // "abc".
        return root.get(0).get("_id").asText();
    }

    private URI toUri(String base) {
        return HttpUrlBuilder.base(URI.create(base)).build();
    }

    /**
     * Unchecked, so throwing it inside map and forEach needs no wrapping and surfaces as the
     * promise's error.
     */
    private static final class EmailSendException extends RuntimeException {
        private EmailSendException(String message) {
            super(message);
        }
    }
}
