/*
 * Contract for tying a tracking visitor id to an email asynchronously; NOOP completes without
 * doing anything.
 */
package com.torronix.ratpack.usertracking.pardot;

import ratpack.exec.Operation;

public interface CookieLinker {

    CookieLinker NOOP = (v, e) -> Operation.noop();

    Operation linkCookieToProspect(String visitorId, String email);

}
