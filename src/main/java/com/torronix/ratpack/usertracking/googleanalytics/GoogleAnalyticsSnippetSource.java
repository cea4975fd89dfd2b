/*
 * Supplies analytics markup for a page, which may be null; NOOP returns empty content for every
 * page.
 */
package com.torronix.ratpack.usertracking.googleanalytics;

import java.io.IOException;

import com.torronix.ratpack.template.RockerContent2;

import ratpack.api.Nullable;

public interface GoogleAnalyticsSnippetSource {

    GoogleAnalyticsSnippetSource NOOP = googleAnalyticsNamedPage -> RockerContent2.EMPTY;

    RockerContent2 snippet(@Nullable GoogleAnalyticsNamedPage googleAnalyticsNamedPage) throws IOException;

}
