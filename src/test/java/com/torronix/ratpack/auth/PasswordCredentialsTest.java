/*
 * Checks that matches holds only when both username and password are equal. The password compare
 * is case-sensitive, a different username fails, and a null password on the candidate side fails
 * without an exception.
 */
package com.torronix.ratpack.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordCredentialsTest {

    @Test
    void matchesOnlySameUsernameAndPassword() {
        PasswordCredentials configured = new PasswordCredentials("user", "secret");

        assertTrue(configured.matches(new PasswordCredentials("user", "secret")));
        assertFalse(configured.matches(new PasswordCredentials("user", "Secret")));
        assertFalse(configured.matches(new PasswordCredentials("other", "secret")));
        assertFalse(configured.matches(new PasswordCredentials("user", null)));
    }
}
