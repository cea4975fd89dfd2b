/*
 * Holds a fixed set of password users plus one anonymous user, built through SpecBuilder from a
 * configuring callback. Authentication looks the username up in a map, then checks that the stored
 * credentials match. The anonymous user carries whatever permission was configured, which may be
 * null.
 */
package com.torronix.buildcache.core.access;

import com.google.common.collect.Maps;
import com.torronix.ratpack.auth.PasswordCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

final class ConfiguredAccessControl implements AccessControl {

    private final Map<String, CredentialsUser> users;
    private final User anonymousUser;

    private ConfiguredAccessControl(List<CredentialsUser> users, Permission anonymousPermission) {
        // Maps.uniqueIndex throws IllegalArgumentException when two users share a username, so
        // repeated withUser calls for one name fail at build time. The resulting map is immutable.
        this.users = Maps.uniqueIndex(users, u -> u.credentials.getUsername());
        this.anonymousUser = new AnonymousUser(anonymousPermission);
    }

    @Override
    public Optional<User> authenticate(PasswordCredentials credentials) {
        // Unknown usernames and wrong passwords both give an empty result. The final map only
        // widens CredentialsUser to User to fit the Optional's type.
        return Optional.ofNullable(users.get(credentials.getUsername()))
            .filter(u -> u.credentials.matches(credentials))
            .map(u -> u);
    }

    @Override
    public User getAnonymousUser() {
        return anonymousUser;
    }

    // Anonymous fallback applies only when no users are configured and anonymous access has a permission
    @Override
    public boolean allowsAnonymous() {
        return users.isEmpty() && anonymousUser.getPermission() != null;
    }

    /**
     * If the callback never sets an anonymous permission, the anonymous user gets a null
     * permission. In that case both this class and CacheAuthenticator refuse anonymous access.
     */
    static AccessControl build(Consumer<? super AccessControlSpec> consumer) {
        SpecBuilder specImpl = new SpecBuilder();
        consumer.accept(specImpl);
        return new ConfiguredAccessControl(specImpl.users, specImpl.anonymousPermission);
    }

    private static class SpecBuilder implements AccessControlSpec {

        private final List<CredentialsUser> users = new ArrayList<>();
        /**
         * Stays null unless withAnonymousPermission is called; the last call wins.
         */
        private Permission anonymousPermission;

        @Override
        public AccessControlSpec withAnonymousPermission(Permission permission) {
            this.anonymousPermission = permission;
            return this;
        }

        @Override
        public AccessControlSpec withUser(PasswordCredentials credentials, Permission permission) {
            users.add(new CredentialsUser(credentials, permission));
            return this;
        }

    }

    private static class CredentialsUser implements User {

        private final PasswordCredentials credentials;
        private final Permission permission;

        private CredentialsUser(PasswordCredentials credentials, Permission permission) {
            this.credentials = credentials;
            this.permission = permission;
        }

        @Override
        public String getUsername() {
            return credentials.getUsername();
        }

        @Override
        public boolean isAnonymous() {
            return false;
        }

        @Override
        public Permission getPermission() {
            return permission;
        }

    }

    private static class AnonymousUser implements User {

        private final Permission permission;

        private AnonymousUser(Permission permission) {
            this.permission = permission;
        }

        @Override
        public String getUsername() {
            // Anonymous users have no name, so getUsername returns null here.
            return null;
        }

        @Override
        public boolean isAnonymous() {
            return true;
        }

        @Override
        public Permission getPermission() {
            return permission;
        }

    }

}
