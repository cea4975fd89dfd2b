/*
 * Bridges the auth handler to AccessControl. Each check looks up the current AccessControl through
 * the supplier. On success it adds the resolved User to the current execution, where
 * BuildCacheHandler reads it.
 */
package com.torronix.buildcache.core.access;

import com.torronix.ratpack.auth.Authenticator;
import com.torronix.ratpack.auth.PasswordCredentials;

import java.util.Optional;
import java.util.function.Supplier;

import ratpack.exec.Execution;
import ratpack.handling.Context;

final class CacheAuthenticator implements Authenticator {

    static final String REALM = "Gradle Build Cache";

    /**
     * The supplier is called on every check, so a later setAccessControl on the config takes
     * effect for new requests.
     */
    private final Supplier<? extends AccessControl> accessControlSupplier;

    CacheAuthenticator(Supplier<? extends AccessControl> accessControlSupplier) {
        this.accessControlSupplier = accessControlSupplier;
    }

    /**
     * Matching credentials authenticate as their user. Unmatched credentials still pass as the
     * anonymous user when the access control allows anonymous fallback; otherwise the check fails.
     */
    @Override
    public boolean isValid(PasswordCredentials credentials) {
        AccessControl accessControl = getAccessControl();
        Optional<User> userOpt = accessControl.authenticate(credentials);
        if (userOpt.isPresent()) {
            authenticateAs(userOpt.get());
            return true;
        } else {
            if (accessControl.allowsAnonymous()) {
                User anonymousUser = accessControl.getAnonymousUser();
                authenticateAs(anonymousUser);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean allowsAnonymous(Context ctx) {
        User anonymous = getAccessControl().getAnonymousUser();
        // Unlike AccessControl.allowsAnonymous, this ignores whether named users exist; only a
        // null anonymous permission refuses the request.
        if (anonymous.getPermission() == null) {
            return false;
        }
        authenticateAs(anonymous);
        return true;
    }

    private AccessControl getAccessControl() {
        return accessControlSupplier.get();
    }

    private Execution authenticateAs(User user) {
        return Execution.current()
            .add(User.class, user);
    }

}
