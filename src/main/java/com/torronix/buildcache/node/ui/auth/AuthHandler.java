/*
 * Marker type for the UI's authentication handler; UiModule binds it to CredentialsHandler.
 */
package com.torronix.buildcache.node.ui.auth;

import ratpack.handling.Handler;

public interface AuthHandler extends Handler {
}
