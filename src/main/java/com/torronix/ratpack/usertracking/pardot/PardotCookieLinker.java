/*
 * Links a visitor cookie id to an email by sending a GET to the analytics path under the
 * configured base URL, with account, campaign, version, visitor and email as query parameters. A
 * non-2xx reply fails the returned Operation with an IllegalStateException naming the status and
 * URL.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.http.HttpUrlBuilder;
import ratpack.http.client.HttpClient;

@Singleton
final class PardotCookieLinker implements CookieLinker {

    private static final Logger LOG = LoggerFactory.getLogger(PardotCookieLinker.class);

    private final PardotConfig config;
    private final HttpClient httpClient;
    private final URI baseUri;

    @Inject
    PardotCookieLinker(PardotConfig pardotConfig,
                       HttpClient httpClient) {
        this.config = pardotConfig;
        this.httpClient = httpClient;
        // Parsed once per singleton; URI.create throws IllegalArgumentException on an invalid URL,
        // so a bad value fails object creation.
        this.baseUri = URI.create(pardotConfig.cookieLinkingBaseUrl);
    }

    @Override
    public Operation linkCookieToProspect(String visitorId, String email) {
        // The fixed "ver" value of "3" is sent on every call; the visitor id and email are the
        // only per-call parameters.
        URI pardotUri = HttpUrlBuilder.base(baseUri)
            .path("analytics")
            .params(
                "account_id", config.trackingAccountId,
                "campaign_id", config.trackingCampaignId,
                "ver", "3",
                "visitor_id", visitorId,
                "pi_email", email)
            .build();
        // onYield fires when the request promise starts, so the log line marks an attempt, not a
        // success.
        return httpClient.get(pardotUri)
            .mapIf(r -> !r.getStatus().is2xx(), r -> {
                // Throwing inside the mapper fails the promise, so the caller's Operation errors
                // with this message.
                throw new IllegalStateException("Unexpected response status (" + r.getStatus().getCode() + ") from Pardot (" + pardotUri + ")");
            })
            .onYield(() -> LOG.info("Submitting cookie link to Pardot, path: " + pardotUri))
            .operation();
    }

}
