/*
 * Immutable result of one authentication decision, passed to each Responder. The private
 * constructor means instances come only from the four factory methods: allowed anonymous, denied
 * anonymous, rejected credentials and accepted credentials. The base methods give false and null,
 * and each kind overrides only what differs. Responders read isDenied to decide whether to
 * challenge, and getCredentials, null for both anonymous kinds, to decide whether to touch stored
 * credentials.
 */
package com.torronix.ratpack.auth;

class AuthOutcome {

    private AuthOutcome() {
    }

    boolean isAnonymous() {
        return false;
    }

    boolean isDenied() {
        return false;
    }

    PasswordCredentials getCredentials() {
        return null;
    }

    String getSourceKey() {
        return null;
    }

    private static final AuthOutcome ALLOWED = new AuthOutcome() {
        @Override
        public boolean isAnonymous() {
            return true;
        }
    };

    static AuthOutcome allowAnonymous() {
        return ALLOWED;
    }


    /**
     * Shared outcome for a request without credentials that the authenticator refused; it counts
     * as both anonymous and denied.
     */
    private static final AuthOutcome DENIED = new AuthOutcome() {
        @Override
        public boolean isAnonymous() {
            return true;
        }

        @Override
        public boolean isDenied() {
            return true;
        }
    };

    static AuthOutcome denyAnonymous() {
        return DENIED;
    }

    /**
     * Credentials were presented but failed validation; denied but not anonymous, and it keeps the
     * source key and credentials.
     */
    private static class RejectedOutcome extends AuthOutcome {
        private final String sourceKey;
        private final PasswordCredentials credentials;

        public RejectedOutcome(String sourceKey, PasswordCredentials credentials) {
            this.sourceKey = sourceKey;
            this.credentials = credentials;
        }

        @Override
        public boolean isDenied() {
            return true;
        }

        @Override
        public String getSourceKey() {
            return sourceKey;
        }

        @Override
        public PasswordCredentials getCredentials() {
            return credentials;
        }
    }

    public static AuthOutcome rejected(String sourceKey, PasswordCredentials credentials) {
        return new RejectedOutcome(sourceKey, credentials);
    }

    private static class AcceptedOutcome extends AuthOutcome {
        private final String sourceKey;
        private final PasswordCredentials credentials;

        private AcceptedOutcome(String sourceKey, PasswordCredentials credentials) {
            this.sourceKey = sourceKey;
            this.credentials = credentials;
        }

        @Override
        public PasswordCredentials getCredentials() {
            return credentials;
        }

        @Override
        public String getSourceKey() {
            return sourceKey;
        }
    }

    static AuthOutcome accepted(String sourceKey, PasswordCredentials credentials) {
        return new AcceptedOutcome(sourceKey, credentials);
    }

}
