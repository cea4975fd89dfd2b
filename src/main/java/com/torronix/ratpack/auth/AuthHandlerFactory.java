package com.torronix.ratpack.auth;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;
import ratpack.exec.Promise;
import ratpack.handling.Context;
import ratpack.handling.Handler;

@Singleton
public final class AuthHandlerFactory {

    private final ApplicationMode applicationMode;

    /**
     * Used when there are no credential sources. A denial gets a 403 with no WWW-Authenticate
     * challenge.
     */
    private final Responder forbiddenResponder = (ctx, outcome) -> {
        if (outcome.isDenied()) {
            ctx.clientError(HttpResponseStatus.FORBIDDEN.code());
            return Promise.value(Responder.ResponderResult.BREAK);
        }

        return Promise.value(Responder.ResponderResult.CONTINUE);
    };

    public enum PasswordValidation {
        /**
         * Enable validation that the otherwise provided password is suitable to be used.
         */
        ENABLED(true),
        /**
         * Disable validation that the otherwise provided password is suitable to be used.
         */
        DISABLED(false)
        ;

        private final boolean enabled;

        PasswordValidation(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Private, but the enclosing factory can still call it, and it is the only caller.
         */
        private void runIfEnabled(Runnable action) {
            if (enabled) {
                action.run();
            }
        }
    }

    @Inject
    public AuthHandlerFactory(ApplicationMode applicationMode) {
        this.applicationMode = applicationMode;
    }

    /**
     * Creates a standard authentication handler that supports "basic" authentication with the given {@code realm}.
     */
    public Handler createHandler(String realm, Authenticator authenticator) {
        // The same BasicAuthenticator is both the credential source and the responder that sends
        // the 401 challenge.
        List<BasicAuthenticator> auth = Collections.singletonList(new BasicAuthenticator(realm));
        return new AuthHandler(auth, authenticator, auth);
    }

    /**
     * A handler which supports basic authentication.
     */
    public Handler basicPasswordHandler(String realm, PasswordCredentials passwordCredentials, PasswordValidation passwordValidation) {
        validatePassword(realm, passwordCredentials, passwordValidation);
        return createHandler(realm, PredicateAuthenticator.ofCredentials(Collections.singleton(passwordCredentials)));
    }

    /**
     * A handler which supports both basic and session authentication, validating the password first if requested.
     */
    public Handler validatedPasswordHandler(String realm, PasswordCredentials passwordCredentials, PasswordValidation passwordValidation) {
        validatePassword(realm, passwordCredentials, passwordValidation);
        return sessionAndBasicHandler(realm, passwordCredentials);
    }

    /**
     * A handler which supports both basic and session authentication, by also adding the username/password to the session.
     */
    public Handler sessionAndBasicHandler(String realm, PasswordCredentials passwordCredentials) {
        SessionAuthenticator sessionAuth = new SessionAuthenticator(realm);
        BasicAuthenticator basicAuth = new BasicAuthenticator(realm);
        // The header is read before the session, so a presented header wins over stored
        // credentials. The session responder runs first so it can store or clear credentials
        // before the basic responder may BREAK with a 401.
        return new AuthHandler(ImmutableList.of(basicAuth, sessionAuth),
            PredicateAuthenticator.ofCredentials(Collections.singleton(passwordCredentials)),
            ImmutableList.of(sessionAuth, basicAuth));
    }

    /**
     * A handler that allows anonymous access, but also supports basic authentication.
     * <p>
     * This should be used only when a resource can be reached either anonymously (based on predicate {@code allowAnon})
     * or authenticated. The password is validated outside the dev environment.
     */
    public Handler allowAnonymousHandler(String realm, PasswordCredentials passwordCredentials, Predicate<Context> allowAnon) {
        // Password strength is checked everywhere except the DEV environment.
        PasswordValidation passwordValidation = applicationMode.env == AppEnvironment.DEV ? PasswordValidation.DISABLED : PasswordValidation.ENABLED;
        validatePassword(realm, passwordCredentials, passwordValidation);
        BasicAuthenticator basicAuth = new BasicAuthenticator(realm);
        return new AuthHandler(ImmutableList.of(basicAuth),
            PredicateAuthenticator.of(Collections.singleton(passwordCredentials), allowAnon),
            ImmutableList.of(basicAuth));
    }

    /**
     * A handler that allows anonymous access, but does not try to login the user otherwise.
     */
    public Handler anonymousHandler(Predicate<Context> allowAnon) {
        // With no sources, every request is anonymous, so allowAnon alone decides between passing
        // through and a 403.
        return new AuthHandler(Collections.emptyList(), Authenticator.allowAnonymous(allowAnon), ImmutableList.of(forbiddenResponder));
    }

    private void validatePassword(String realm, PasswordCredentials passwordCredentials, PasswordValidation passwordValidation) {
        passwordValidation.runIfEnabled(() -> checkPasswordStrength(realm, passwordCredentials));
    }

    /**
     * Default credentials skip the strength rules and go to requireNotProduction instead. Other
     * passwords must pass PasswordStrength.checkPassword, which throws on the first unmet rule.
     */
    private void checkPasswordStrength(String realm, PasswordCredentials passwordCredentials) {
        if (passwordCredentials.isDefault()) {
            applicationMode.requireNotProduction(mode -> String.format("Cannot use any default values for %s credentials in %s environment.", realm, mode.env));
        } else {
            PasswordStrength.checkPassword(realm, passwordCredentials.getPassword());
        }
    }

}
