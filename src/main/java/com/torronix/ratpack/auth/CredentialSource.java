/*
 * Source of credentials for a request, asked by AuthHandler in list order. Each result is in one
 * of three states. Handled means the source has already sent a response. Missing means it found
 * nothing and the next source may be tried. The third state carries credentials. The key names the
 * source so responders can tell where accepted credentials came from.
 */
package com.torronix.ratpack.auth;

import ratpack.exec.Promise;
import ratpack.handling.Context;

interface CredentialSource {

    String getKey();

    Promise<CredentialResult> authenticate(Context ctx);

    static CredentialResult handled() {
        return CredentialResult.HANDLED;
    }

    static CredentialResult missing() {
        return CredentialResult.MISSING;
    }

    static CredentialResult withCredentials(PasswordCredentials credentials) {
        return new CredentialResult.ProvidedCredentialResult(credentials);
    }

    class CredentialResult {

        private static class ProvidedCredentialResult extends CredentialResult {
            private final PasswordCredentials credentials;

            public ProvidedCredentialResult(PasswordCredentials credentials) {
                this.credentials = credentials;
            }

            @Override
            public PasswordCredentials getCredentials() {
                return credentials;
            }
        }

        /**
         * The private constructor limits subclasses to those nested here, so the three states are
         * the only kinds of result.
         */
        private CredentialResult() {

        }

        public boolean isHandled() {
            return false;
        }

        public boolean isMissing() {
            return false;
        }

        public PasswordCredentials getCredentials() {
            return null;
        }

        private static final CredentialResult HANDLED = new CredentialResult() {
            @Override
            public boolean isHandled() {
                return true;
            }
        };

        private static final CredentialResult MISSING = new CredentialResult() {
            @Override
            public boolean isMissing() {
                return true;
            }
        };


    }

}
