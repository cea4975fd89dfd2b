/*
 * Abstraction for sending an EmailDescriptor as a Ratpack Operation, with helpers that log first
 * or run the send to completion via Fork.
 */
package com.torronix.ratpack.email;

import org.slf4j.Logger;

import com.torronix.ratpack.concurrency.Fork;

import ratpack.exec.Operation;

public interface EmailSender {
    Operation send(EmailDescriptor email);

    default Operation sendWithLogging(EmailDescriptor email, Logger log) {
        // Logs the body-less summary first; next chains the send so it only starts after logging.
        return Operation.of(() -> log.info("Sending email: " + email.describe()))
                .next(() -> send(email).then());
    }

    default void sendBlocking(EmailDescriptor email, Logger log) throws Exception {
        Fork.builder(EmailSender.class, "Send email").run(sendWithLogging(email, log));
    }
}
