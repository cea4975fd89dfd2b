/*
 * Immutable value holding the running application's audience, environment and an unstable flag. It
 * adds checks that throw IllegalStateException when the mode fails a condition.
 */
package com.torronix.ratpack.appmeta.appmeta;

import com.google.common.base.Preconditions;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Represents the mode that the application is currently running in.
 */
public final class ApplicationMode {

    public final Visibility audience;
    public final AppEnvironment env;
    public final boolean unstable;

    public ApplicationMode(Visibility audience, AppEnvironment env, boolean unstable) {
        // A null audience or env fails fast with NullPointerException; unstable is a primitive and
        // needs no check.
        this.audience = Preconditions.checkNotNull(audience);
        this.env = Preconditions.checkNotNull(env);
        this.unstable = unstable;
    }

    public boolean matches(AppEnvironment env, Visibility audience) {
        return this.env == env && this.audience == audience;
    }

    /**
     * The message function is applied only when the predicate fails, so callers can build text
     * from the mode without paying for it on success.
     */
    public void require(Predicate<? super ApplicationMode> predicate, Function<ApplicationMode, String> errorMessage) {
        if (!predicate.test(this)) {
            throw new IllegalStateException(errorMessage.apply(this));
        }
    }

    public void requireNotProduction(Function<ApplicationMode, String> errorMessage) {
        // Passes for every environment except PROD.
        require(m -> m.env != AppEnvironment.PROD, errorMessage);
    }

    @Override
    public String toString() {
        return "ApplicationMode{" +
            "audience=" + audience +
            ", env=" + env +
            ", unstable=" + unstable +
            '}';
    }

}
