package com.torronix.ratpack.usertracking.googleanalytics;

import java.io.IOException;

import com.torronix.ratpack.template.HtmlContent;

import ratpack.api.Nullable;

public interface GoogleAnalyticsSnippetSource {

    /**
     * Used when the feature is off. It renders nothing for any page, including null.
     */
    GoogleAnalyticsSnippetSource NOOP = googleAnalyticsNamedPage -> HtmlContent.EMPTY;

    HtmlContent snippet(@Nullable GoogleAnalyticsNamedPage googleAnalyticsNamedPage) throws IOException;

}
