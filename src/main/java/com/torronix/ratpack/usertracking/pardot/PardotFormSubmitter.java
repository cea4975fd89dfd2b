/*
 * Posts form data to Pardot: it validates the object, builds the target URL from the configured
 * base and the form type's path, and encodes the object as a urlencoded string through the
 * ObjectMapper. The string is then posted with a form content type. Non-2xx responses fail the
 * returned Operation with the status, URL and sent body.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.form.FormEncoder;
import com.torronix.ratpack.validation.Validator;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.http.HttpUrlBuilder;
import ratpack.http.client.HttpClient;

@Singleton
final class PardotFormSubmitter implements FormSubmitter {

    private static final Logger LOG = LoggerFactory.getLogger(PardotFormSubmitter.class);

    private final Validator validator;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI formHandlerUri;

    @Inject
    PardotFormSubmitter(PardotConfig pardotConfig,
                        Validator validator,
                        HttpClient httpClient,
                        ObjectMapper objectMapper) {
        this.validator = validator;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        // Parsed once at construction; a malformed base URL throws IllegalArgumentException when
        // the singleton is created.
        this.formHandlerUri = URI.create(pardotConfig.formHandlerBaseUrl);
    }

    @Override
    public Operation submit(FormType formType, Object formData) {
        // Called first, so anything it throws happens before a URL is built, the data is encoded
        // or a request is sent.
        validator.defaultGroups(formData);
        URI url = HttpUrlBuilder
            .base(formHandlerUri)
            .path(formType.getPath())
            .build();
        // Encoded once and reused as the request body, in the error message and in the log line.
        String serialized = FormEncoder.encode(objectMapper, formData);
        return postForm(url, serialized);
    }

    /**
     * Shared tail of submit: it posts the encoded body and turns any non-2xx status into a
     * failure.
     */
    private Operation postForm(URI uri, String data) {
        return httpClient.post(uri, s -> s.getBody().type("application/x-www-form-urlencoded").text(data))
            .mapIf(r -> !r.getStatus().is2xx(), r -> {
                // The message embeds the full encoded body, so every field of the submitted form
                // appears in the exception text.
                throw new IllegalStateException("Unexpected response status (" + r.getStatus().getCode() + ") from Pardot (" + uri + ") whilst sending: " + data);
            })
            .onYield(() -> LOG.info("Submitting form to Pardot, path: " + uri.getPath() + ", data: " + data))
            .operation();
    }

}
