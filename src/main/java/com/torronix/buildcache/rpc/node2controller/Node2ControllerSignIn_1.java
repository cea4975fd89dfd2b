/*
 * Describes the sign-in/v1 call. A node sends its public address, key, secret and version, all
 * constrained as required, and gets back either a token with a node page address or a failure
 * reason. In code, responses come from ofToken and ofFailure, each of which fills exactly one of
 * token and failure. The private JSON creator lets deserialization fill any combination.
 * ValidSignInResponse enforces the class-level rule: at least one of token and failure is set, and
 * a token always comes with a node page address.
 */
package com.torronix.buildcache.rpc.node2controller;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.buildcache.rpc.shared.Version;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import ratpack.api.Nullable;

@com.torronix.annotations.Internal
public final class Node2ControllerSignIn_1 extends Node2ControllerEndpoint<Node2ControllerSignIn_1.Request, Node2ControllerSignIn_1.Response> {

	Node2ControllerSignIn_1() {
		super("sign-in/v1");
	}

	@com.torronix.annotations.Internal
	public static final class Request {

		@NotEmpty
		public final String publicAddress;

		@NotEmpty
		public final String key;

		@NotEmpty
		public final String secret;

		@NotNull
		public final Version version;

		public Request(
			@JsonProperty("publicAddress") String publicAddress,
			@JsonProperty("key") String key,
			@JsonProperty("secret") String secret,
			@JsonProperty("version") Version version
		) {
			this.publicAddress = publicAddress;
			this.key = key;
			this.secret = secret;
			this.version = version;
		}
	}

	@Response.ValidSignInResponse
	@com.torronix.annotations.Internal
	public static final class Response {

		@Nullable
		public final String token;

		@Nullable
		public final URI nodePageAddress;

		@Nullable
		public final Failure failure;

		@JsonCreator
		private Response(
			@JsonProperty("token") String token,
			@JsonProperty("nodePageAddress") URI nodePageAddress,
			@JsonProperty("failure") Failure failure
		) {
			this.token = token;
			this.nodePageAddress = nodePageAddress;
			this.failure = failure;
		}

		public static Response ofFailure(Failure failure) {
			return new Response(null, null, failure);
		}

		public static Response ofToken(String token, URI nodePageAddress) {
			return new Response(token, nodePageAddress, null);
		}

		@Override
		public String toString() {
			// Shows the token when set, otherwise the failure. The failure is null for a response
			// with neither.
			return "Node2ControllerSignIn_1.Response(" + (token == null ? failure : token) + ")";
		}

		@com.torronix.annotations.Internal
		public enum Failure {
			UNKNOWN_NODE,
			NODE_DISABLED,
			INCORRECT_SECRET,
			SECRET_REJECTED_BY_NODE,
			KEY_REJECTED_BY_NODE,
			ERROR_CALLING_NODE,
			UNSUPPORTED_VERSION
		}

		/**
		 * Runtime retention and type target let the validator read this annotation on the Response
		 * class at run time.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target({ElementType.TYPE})
		@Constraint(validatedBy = ValidSignInResponse.ValidSignInResponseValidator.class)
		@com.torronix.annotations.Tracked
		public @interface ValidSignInResponse {
			String message() default "";

			Class<?>[] groups() default {};

			Class<? extends Payload>[] payload() default {};

			class ValidSignInResponseValidator implements ConstraintValidator<ValidSignInResponse, Response> {

				/**
				 * Nothing is set up, because the checks read only the validated response.
				 */
				@Override
				public void initialize(ValidSignInResponse constraintAnnotation) {

				}

				@Override
				public boolean isValid(Response value, ConstraintValidatorContext context) {
					// ofFailure(UNKNOWN_NODE) has a null token and a set failure, so it passes
					// here and skips the next check. A deserialized empty object fails here.
					if (value.token == null && value.failure == null) {
						// The default message is empty, so it is replaced with an explicit one.
						context.disableDefaultConstraintViolation();
						context.buildConstraintViolationWithTemplate("token and failure cannot both be null").addConstraintViolation();
						return false;
					}

					// A response holding both a token and a failure passes, because neither check
					// rejects that pairing.
					if (value.token != null && value.nodePageAddress == null) {
						context.disableDefaultConstraintViolation();
						context.buildConstraintViolationWithTemplate("cannot have a token without a node page address").addConstraintViolation();
						return false;
					}
					return true;
				}
			}
		}
	}
}
