/*
 * Reacts to an AuthOutcome: CONTINUE passes to the next responder, while BREAK stops the chain and
 * leaves the request to this responder.
 */
package com.torronix.ratpack.auth;

import ratpack.exec.Promise;
import ratpack.handling.Context;

interface Responder  {

    Promise<ResponderResult> respond(Context ctx, AuthOutcome outcome);

    enum ResponderResult {
        CONTINUE,
        BREAK,
    }

}
