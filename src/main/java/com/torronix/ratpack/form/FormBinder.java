/*
 * Turns query strings, form bodies or JSON bodies into typed objects using a private copy of the
 * Jackson mapper, then validates them. Parameters are merged over caller-supplied defaults into a
 * map, turned into a tree, and passed to convertAndValidate. That method can check a CSRF token,
 * then converts the tree and validates the result. Conversion and constraint failures become
 * UnprocessableEntityException. Query binding checks CSRF only for POST, PUT, PATCH and DELETE and
 * drops feature.* params. Form binding checks it only in the Csrf variants, and JSON binding
 * always checks it.
 */
package com.torronix.ratpack.form;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.csrf.CsrfToken;
import com.torronix.ratpack.csrf.CsrfVerifier;
import com.torronix.ratpack.csrf.CsrfVerificationException;
import com.torronix.ratpack.validation.Validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.form.Form;
import ratpack.func.Action;
import ratpack.handling.Context;
import ratpack.http.HttpMethod;
import ratpack.jackson.Jackson;
import ratpack.util.MultiValueMap;

/**
 * Binds requests to data classes.
 * <p>
 * Bound classes can contain Jackson-annotated fields and will be validated via the
 * validator provided via injection in the constructor.
 * <p>
 * Binding errors will cause a failure of type {@link UnprocessableEntityException}.
 * <p>
 * When CSRF verification is required, `_csrf_mitigation` is checked as a param, falling back to the verifier's
 * request check when the param is absent.
 */
@Singleton
public final class FormBinder {
    private static final Logger logger = LoggerFactory.getLogger(FormBinder.class);

    private final ObjectMapper mapper;
    private final Validator validator;
    private final CsrfVerifier csrfVerifier;

    @Inject
    public FormBinder(ObjectMapper objectMapper, Validator validator, CsrfVerifier csrfTokenVerifier) {
        // Works on a copy, so the injected mapper is left unchanged. A lone value binds to a list
        // field, and unknown params are ignored instead of failing conversion.
        this.mapper = objectMapper.copy()
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.validator = validator;
        this.csrfVerifier = csrfTokenVerifier;
    }

    public <T> Promise<T> bindQuery(Context ctx, Class<T> type) {
        return bindQueryWithDefaults(ctx, type, Action.noop());
    }

    public <T> Promise<T> bindQueryWithDefaults(
        Context ctx,
        Class<T> type,
        Action<? super ImmutableMap.Builder<String, Object>> defaults
    ) {
        return Promise.sync(() -> {
            MultiValueMap<String, String> requestParams = ctx.getRequest().getQueryParams();
            // Query params starting with "feature." are dropped, so feature.beta=1 never reaches
            // the bound type.
            ObjectNode args = paramsToNode(requestParams, defaults, FormBinder::isFeatureParam);
            return convertAndValidate(ctx, args, type, isStateChanging(ctx));
        });
    }

    public <T> Promise<T> bindForm(Context ctx, Class<T> type) {
        return bindFormBody(ctx, type, false, Action.noop());
    }

    public <T> Promise<T> bindJson(Context ctx, Class<T> type) {
        // Always requires CSRF; a JSON body that is not an object, such as an array, fails
        // verification before conversion.
        return ctx.parse(Jackson.jsonNode(mapper)).map(json -> convertAndValidate(ctx, json, type, true));
    }

    public <T> Promise<T> bindFormWithCsrf(Context ctx, Class<T> type) {
        return bindFormBody(ctx, type, true, Action.noop());
    }

    public <T> Promise<T> bindFormWithCsrfAndDefaults(
        Context ctx,
        Class<T> type,
        Action<? super ImmutableMap.Builder<String, Object>> defaults
    ) {
        return bindFormBody(ctx, type, true, defaults);
    }

    private <T> Promise<T> bindFormBody(Context ctx, Class<T> type, boolean requireCsrf, Action<? super ImmutableMap.Builder<String, Object>> defaults) {
        // Unlike query binding, the filter passed below (s -> false) keeps every form param,
        // including feature.* names.
        return ctx.getRequest().getBody()
            .map(data -> {
                try {
                    return ctx.parse(data, Form.form());
                } catch (Exception e) {
                    // The raw body text is included in the message and logged, and the failure is
                    // reported as a 422.
                    String msg = "Unable to parse form data while binding type " + type.getCanonicalName() +
                        " [formData: " + data.getText() + "]";
                    logger.error(msg, e);
                    throw new UnprocessableEntityException(msg, e);
                }
            }).map(form -> convertAndValidate(ctx, paramsToNode(form, defaults, s -> false), type, requireCsrf));
    }

    private ObjectNode paramsToNode(
        MultiValueMap<String, String> params,
        Action<? super ImmutableMap.Builder<String, Object>> defaults,
        Predicate<String> paramFilter
    ) throws Exception {
        // The defaults action fills a fresh builder; ImmutableMap's build throws if the action
        // adds the same key twice.
        ImmutableMap.Builder<String, Object> defaultsBuilder = defaults.with(ImmutableMap.builder());
        // Copied into a mutable map so request params can overwrite defaults of the same name.
        Map<String, Object> mergedParams = new HashMap<>(defaultsBuilder.build());
        copyParams(params, mergedParams, paramFilter);
        return mapper.valueToTree(mergedParams);
    }

    private <T> T convertAndValidate(Context ctx, JsonNode input, Class<T> type, boolean requireCsrfToken) {
        if (requireCsrfToken) {
            // Runs before conversion, and verification removes the token field, so it never
            // reaches the bound type.
            verifyCsrfToken(ctx, input);
        }

        T value;
        try {
            value = mapper.convertValue(input, type);
        } catch (Exception e) {
            // Jackson conversion errors are reported as 422 with the target type's name.
            throw new UnprocessableEntityException("Failed to convert input to " + type.getName(), e);
        }
        try {
            validator.defaultGroups(value);
            return value;
        } catch (ConstraintViolationException e) {
            throw new UnprocessableEntityException("Validation failure for " + type.getSimpleName(), e);
        }
    }

    private void verifyCsrfToken(Context ctx, JsonNode input) {
        // Only object input can carry the token field, so any other JSON shape is rejected.
        if (!(input instanceof ObjectNode)) {
            throw new CsrfVerificationException();
        }

        // If the field is absent, the request is accepted only when csrfVerifier.isValidHeader
        // passes.
        JsonNode csrfToken = ((ObjectNode) input).remove(CsrfToken.FORM_FIELD_NAME);
        if (csrfToken == null) {
            if (!csrfVerifier.isValidHeader(ctx)) {
                throw new CsrfVerificationException();
            }
        } else {
            if (!csrfVerifier.isValidValue(ctx, csrfToken.asText())) {
                throw new CsrfVerificationException();
            }
        }
    }

    private boolean isStateChanging(Context ctx) {
        HttpMethod method = ctx.getRequest().getMethod();
        // GET, HEAD and OPTIONS return false, so query binding skips CSRF for them.
        return method.isPost() || method.isPut() || method.isPatch() || method.isDelete();
    }

    private void copyParams(MultiValueMap<String, String> params, Map<String, Object> defaults, Predicate<String> filter) {
        Map<String, Collection<String>> paramsAsMap = params.asMultimap().asMap();
        paramsAsMap.forEach((name, values) -> {
            // The map here already holds the defaults. A blank param is skipped only when a
            // default exists: with default page=1, "page=" keeps 1, but with no default, "page="
            // stores "".
            if (!isBlankParam(name, values, defaults) && !filter.test(name)) {
                defaults.put(name, collapseValues(values));
            }
        });
    }

    private static boolean isFeatureParam(String name) {
        return name.startsWith("feature.");
    }

    private static boolean isBlankParam(String name, Collection<String> values, Map<String, Object> defaults) {
        return defaults.containsKey(name) && Iterables.all(values, StringUtils::isBlank);
    }

    private static Object collapseValues(Collection<String> values) {
        // tag=a gives the string "a"; tag=a&tag=b gives the list ["a","b"].
        return values.size() == 1 ? values.iterator().next() : ImmutableList.copyOf(values);
    }
}
