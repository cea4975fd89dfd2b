/*
 * Identity the authenticator attaches to a request; the handler reads only its permission.
 */
package com.torronix.buildcache.core.access;

public interface User {

    String getUsername() ;

    boolean isAnonymous();

    Permission getPermission();

}
