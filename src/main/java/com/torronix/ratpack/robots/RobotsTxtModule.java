/*
 * Declares RobotsTxt as an optional binding that other modules may supply, and binds the handler
 * that serves it.
 */
package com.torronix.ratpack.robots;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.OptionalBinder;

public final class RobotsTxtModule extends AbstractModule {

    @Override
    protected void configure() {
        OptionalBinder.newOptionalBinder(binder(), RobotsTxt.class);
        bind(RobotsTxtHandler.class);
    }
}
