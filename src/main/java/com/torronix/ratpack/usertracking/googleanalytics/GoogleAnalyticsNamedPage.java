package com.torronix.ratpack.usertracking.googleanalytics;

/**
 * A page reported to Google Analytics under a fixed name instead of its URL.
 */
public interface GoogleAnalyticsNamedPage {

    /**
     * The name without a leading slash; the snippet reports it as "/" + name.
     */
    String getPageName();

}
