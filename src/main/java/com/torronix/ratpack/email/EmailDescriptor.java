/*
 * Immutable value describing one outgoing email: sender name and address, reply-to, a single
 * recipient, subject and an HTML/text body pair. Instances are built only through the two static
 * factories, because the constructor is private. Senders read the public fields directly. describe
 * and toString give a one-line summary without the body, for logging.
 */
package com.torronix.ratpack.email;

public final class EmailDescriptor {

    public final String fromName;
    public final String fromEmail;
    public final String replyToEmail;
    public final String toEmail;
    public final String subject;
    public final EmailBody body;

    private EmailDescriptor(String fromName, String fromEmail, String replyToEmail, String toEmail, String subject, EmailBody body) {
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.replyToEmail = replyToEmail;
        this.toEmail = toEmail;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Uses a fixed sender name and a fixed no-reply address for both the from and reply-to fields,
     * so only the recipient, subject and bodies vary.
     */
    public static EmailDescriptor create(String subject, String toEmail, String htmlBody, String textBody) {
        return new EmailDescriptor("Example Mailer", "no-reply@mailer.example", "no-reply@mailer.example", toEmail, subject, new EmailBody(htmlBody, textBody));
    }

    /**
     * Keeps the fixed sender name but uses fromEmail as both the from and the reply-to address, so
     * replies go back to that sender.
     */
    public static EmailDescriptor createFrom(String subject, String fromEmail, String toEmail, String htmlBody, String textBody) {
        return new EmailDescriptor("Example Mailer", fromEmail, fromEmail, toEmail, subject, new EmailBody(htmlBody, textBody));
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Leaves out the body, so log lines carry headers only. EmailSender.sendWithLogging and error
     * messages in MandrillEmailSender print this form.
     */
    String describe() {
        return "EmailDescriptor{" +
                "fromName='" + fromName + '\'' +
                ", fromEmail='" + fromEmail + '\'' +
                ", replyToEmail='" + replyToEmail + '\'' +
                ", toEmail='" + toEmail + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }

    /**
     * Same summary plus the body's toString, which includes the full HTML and text.
     */
    String describeWithBody() {
        return "EmailDescriptor{" +
                "fromName='" + fromName + '\'' +
                ", fromEmail='" + fromEmail + '\'' +
                ", replyToEmail='" + replyToEmail + '\'' +
                ", toEmail='" + toEmail + '\'' +
                ", subject='" + subject + '\'' +
                ", body=" + body +
                '}';
    }

    public static final class EmailBody {
        public final String html;
        public final String text;

        /**
         * Private, so bodies are created only by the EmailDescriptor factories. Either part may be
         * null; nothing here checks it.
         */
        private EmailBody(String html, String text) {
            this.html = html;
            this.text = text;
        }

        @Override
        public String toString() {
            return "EmailBody{" +
                    "html='" + html + '\'' +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
