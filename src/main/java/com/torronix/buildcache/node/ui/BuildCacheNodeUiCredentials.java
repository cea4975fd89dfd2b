/*
 * Username and password pair for the node UI, stored by the PasswordCredentials base class, with a
 * fixed realm label exposed as REALM.
 */
package com.torronix.buildcache.node.ui;

import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.auth.PasswordCredentials;

@ConfigMarker
@Internal
public final class BuildCacheNodeUiCredentials extends PasswordCredentials {
    public static final String REALM = "Acme Build Cache Node";

    public BuildCacheNodeUiCredentials(String username, String password) {
        super(username, password);
    }
}
