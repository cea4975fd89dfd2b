/*
 * Defines how credentials resolve to users and when anonymous access applies. The static factory
 * hands a spec to a configuring callback and returns what that spec built.
 */
package com.torronix.buildcache.core.access;

import com.torronix.ratpack.auth.PasswordCredentials;

import java.util.Optional;
import java.util.function.Consumer;

public interface AccessControl {

    Optional<User> authenticate(PasswordCredentials credentials);

    User getAnonymousUser();

    boolean allowsAnonymous();

    /**
     * Delegates to ConfiguredAccessControl.build, which runs the callback once on a fresh spec.
     */
    static AccessControl create(Consumer<? super AccessControlSpec> spec) {
        return ConfiguredAccessControl.build(spec);
    }

    interface AccessControlSpec {

        AccessControlSpec withAnonymousPermission(Permission permission);

        AccessControlSpec withUser(PasswordCredentials credentials, Permission permission);

    }

}
