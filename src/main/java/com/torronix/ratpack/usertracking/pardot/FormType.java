package com.torronix.ratpack.usertracking.pardot;

/**
 * A Pardot form handler that data can be submitted to.
 */
public interface FormType {

    /**
     * The handler's path, appended to the path of the configured formHandlerBaseUrl.
     */
    String getPath();

}
