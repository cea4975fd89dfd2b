/*
 * Non-instantiable class with only a private constructor and no other members.
 */
package com.torronix.buildcache.node.home;

final class HomeUtils {

    private HomeUtils() {
    }

}
