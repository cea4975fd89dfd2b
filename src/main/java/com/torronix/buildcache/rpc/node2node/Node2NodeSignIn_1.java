/*
 * Describes the sign-in RPC between nodes. A request carries a key, a secret and the caller's
 * version, all required. The response carries the responder's version plus a session token or a
 * failure reason. The factories build one or the other, but the JSON creator accepts any mix, so
 * the class-level SessionOrFailure constraint rejects a response that has neither. Its validator's
 * isValid and initialize forward to check and configure.
 */
package com.torronix.buildcache.rpc.node2node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.annotations.Tracked;
import com.torronix.buildcache.rpc.shared.Version;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import ratpack.api.Nullable;

/**
 * RPC at "cache-node/node-2-node-api/sign-in/v1".
 */
@Internal
public final class Node2NodeSignIn_1 extends Node2NodeMethod<Node2NodeSignIn_1.Request, Node2NodeSignIn_1.Response> {

    Node2NodeSignIn_1() {
        super("sign-in/v1");
    }

    @Internal
    public static final class Request {
        @NotBlank
        public final String key;
        @NotBlank
        public final String secret;

        @NotNull
        public final Version version;

        public Request(
            @JsonProperty("key") String key,
            @JsonProperty("secret") String secret,
            @JsonProperty("version") Version version
        ) {
            this.key = key;
            this.secret = secret;
            this.version = version;
        }
    }

    @Response.SessionOrFailure
    @Internal
    public static final class Response {
        @Nullable
        public final String sessionToken;
        @Nullable
        public final Failure failure;

        @NotNull
        public final Version version;

        @JsonCreator
        private Response(
            @JsonProperty("sessionToken") String sessionToken,
            @JsonProperty("failure") Failure failure,
            @JsonProperty("version") Version version
        ) {
            this.sessionToken = sessionToken;
            this.failure = failure;
            this.version = version;
        }

        public static Response ofSession(String sessionToken, Version version) {
            return new Response(sessionToken, null, version);
        }

        public static Response ofFailure(Failure failure, Version version) {
            return new Response(null, failure, version);
        }

        @JsonIgnore
        public boolean hasFailure() {
            return failure != null;
        }

        @Internal
        public enum Failure {
            UNSPECIFIED,
            INCORRECT_SECRET,
            NOT_ENABLED,
            UNKNOWN_NODE,
            UNAVAILABLE,
            UNSUPPORTED_VERSION
        }

        @Override
        public String toString() {
            // Prints the token when present, else the failure. For example,
            // ofFailure(INCORRECT_SECRET, v) prints Node2NodeSignIn_1.Response(INCORRECT_SECRET),
            // and a response with neither prints null.
            return "Node2NodeSignIn_1.Response(" + (sessionToken == null ? failure : sessionToken) + ")";
        }

        @Constraint(validatedBy = SessionOrFailure.SessionOrFailureValidator.class)
        @Target(ElementType.TYPE)
        @Retention(RetentionPolicy.RUNTIME)
        @Tracked
        public @interface SessionOrFailure {
            /**
             * Left empty because check always supplies its own message in place of the default.
             */
            String message() default "";

            Class<?>[] groups() default {};

            Class<? extends Payload>[] payload() default {};

            class SessionOrFailureValidator implements ConstraintValidator<SessionOrFailure, Response> {
                public void configure(SessionOrFailure constraintAnnotation) {
                }

                /**
                 * Fails only when both fields are null. The default violation is dropped so the
                 * specific text is reported instead of the annotation's empty message. A response
                 * holding both a token and a failure passes this check.
                 */
                public boolean check(Response response, ConstraintValidatorContext context) {
                    if (response.sessionToken == null && response.failure == null) {
                        context.disableDefaultConstraintViolation();
                        context
                            .buildConstraintViolationWithTemplate("sessionToken and failure cannot both be null")
                            .addConstraintViolation();
                        return false;
                    }
                    return true;
                }

                // The interface methods delegate to the methods above
                @Override
                public boolean isValid(Response o, ConstraintValidatorContext context) {
                    return check(o, context);
                }

                @Override
                public void initialize(SessionOrFailure annotation) {
                    configure(annotation);
                }
            }
        }

    }

}
