/*
 * Sender that delivers nothing: send only logs the recipient address at info level. EmailModule
 * binds it when the email feature is disabled.
 */
package com.torronix.ratpack.email;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;

final class LoggingEmailSender implements EmailSender {

    private static final Logger log = LoggerFactory.getLogger(LoggingEmailSender.class);

    @Override
    public Operation send(EmailDescriptor descriptor) {
        return Operation.of(() -> log.info("Request to send email {}", descriptor.toEmail));
    }
}
