/*
 * Immutable Pardot settings deserialized by Jackson through the annotated constructor.
 * PardotModule enables each Pardot feature by checking a different subset of these fields for
 * emptiness.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@ConfigMarker
@Internal
public class PardotConfig {

    public final String trackingAccountId;
    public final String trackingCampaignId;
    /**
     * Parsed with URI.create when PardotCookieLinker is constructed, so a malformed value fails at
     * that point rather than per request.
     */
    public final String cookieLinkingBaseUrl;
    /**
     * Parsed with URI.create when PardotFormSubmitter is constructed; it is the only field the
     * form-handler feature checks.
     */
    public final String formHandlerBaseUrl;

    public PardotConfig(@JsonProperty("trackingAccountId") String trackingAccountId,
                        @JsonProperty("trackingCampaignId") String trackingCampaignId,
                        @JsonProperty("cookieLinkingBaseUrl") String cookieLinkingBaseUrl,
                        @JsonProperty("formHandlerBaseUrl") String formHandlerBaseUrl) {
        this.trackingAccountId = trackingAccountId;
        this.trackingCampaignId = trackingCampaignId;
        this.cookieLinkingBaseUrl = cookieLinkingBaseUrl;
        this.formHandlerBaseUrl = formHandlerBaseUrl;
    }

}
