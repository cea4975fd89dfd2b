package com.torronix.ratpack.validation;

import static com.google.common.collect.Multimaps.index;
import static com.google.common.collect.Multimaps.transformValues;
import static io.netty.handler.codec.http.HttpResponseStatus.UNPROCESSABLE_ENTITY;
import static java.lang.String.format;
import static javax.validation.Validation.buildDefaultValidatorFactory;
import static ratpack.jackson.Jackson.json;

import com.google.common.collect.Multimap;
import com.google.inject.Singleton;
import com.torronix.annotations.Internal;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.handling.Context;

/**
 * Validator wraps the default Bean Validation validator with a method to validate
 * an object and a function which renders constraint violations raised by a promise
 * as an "Unprocessable Entity" response.
 */
@Singleton
public final class Validator {

    /**
     * Violation messages keyed by property path, rendered as JSON.
     */
    @Internal
    private static final class ValidationErrors {
        public final Multimap<String, String> errors;

        private ValidationErrors(Iterable<? extends ConstraintViolation<?>> constraintViolations) {
            // Messages are grouped by property path, so one path can hold several messages, e.g.
            // "name" -> ["must not be null", "size must be between 1 and 5"].
            this.errors = transformValues(index(constraintViolations, c -> c.getPropertyPath().toString()), c -> c.getMessage());
        }
    }

    public static final Class<?>[] EMPTY_GROUPS = new Class[0];

    private final javax.validation.Validator validator;

    public Validator() {
        this.validator = buildDefaultValidatorFactory().getValidator();
    }

    public <T> T validate(T object, Class<?>... groups) {
        // Null passes through unvalidated, since the Bean Validation validator rejects a null
        // object.
        if (object == null) return null;
        Set<ConstraintViolation<T>> violations = validateInGroups(object, groups);
        if (violations.isEmpty()) return object;
        throw new ConstraintViolationException(buildErrorMessage(violations), violations);
    }

    private <T> Set<ConstraintViolation<T>> validateInGroups(T object, Class<?>[] groups) {
        // Explicitly passed groups win; only an empty array falls back to the class's
        // @ValidationGroups.
        if (groups.length == 0) groups = defaultGroupsOf(object);
        return validator.validate(object, groups);
    }

    /**
     * Validates in the groups the class names with @ValidationGroups, or in the Default group
     * without it, and returns the object.
     */
    public <T> T defaultGroups(T object) {
        return validate(object);
    }

    private static <T> Class<?>[] defaultGroupsOf(T object) {
        // Only the runtime class itself is checked, because the annotation is not @Inherited.
        ValidationGroups annotation = object.getClass().getAnnotation(ValidationGroups.class);
        // An empty group array makes Bean Validation use the Default group.
        if (annotation == null) return EMPTY_GROUPS;
        return annotation.groups();
    }

    private static <T> String buildErrorMessage(Set<ConstraintViolation<T>> constraintViolations) {
        StringBuilder errorMessage = new StringBuilder("Unexpected validation failure:");
        // One line per violation, in the set's iteration order.
        constraintViolations.forEach(violation -> errorMessage.append(format("\n path: %s, value: %s, message: %s",
            violation.getPropertyPath(),
            violation.getInvalidValue(),
            violation.getMessage())));
        return errorMessage.toString();
    }

    /**
     * Function which handles constraint violations raised by a promise by rendering them
     * with an "Unprocessable Entity" status.
     *
     * @param ctx
     *            The context object handling the request.
     * @return A Function which accepts a Promise of a type and returns this Promise with constraint violations handled.
     */
    public static <T> Function<Promise<T>, Promise<T>> validatingFunction(final Context ctx) {
        return in -> validatePromise(ctx, in);
    }

    private static <T> Promise<T> validatePromise(Context ctx, Promise<T> promise) {
        // Only ConstraintViolationException is turned into a response; other errors keep
        // propagating.
        return promise.onError(ConstraintViolationException.class, e -> renderViolations(ctx, e));
    }

    private static void renderViolations(Context ctx, ConstraintViolationException constraintViolationException) throws Exception {
        // Set before content negotiation so the JSON branch also answers 422.
        ctx.getResponse().status(UNPROCESSABLE_ENTITY.code());
        // Only JSON clients get the violation details; others get the generic client-error
        // handling.
        ctx.byContent(byContentSpec -> byContentSpec
                .json(() -> ctx.render(json(new ValidationErrors(constraintViolationException.getConstraintViolations()))))
                .html(() -> ctx.clientError(UNPROCESSABLE_ENTITY.code()))
                .noMatch(() -> ctx.clientError(UNPROCESSABLE_ENTITY.code())));
    }

}
