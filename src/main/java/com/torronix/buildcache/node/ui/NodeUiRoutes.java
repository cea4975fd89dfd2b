/*
 * Defines the node's web UI routes on a Ratpack chain. Every request first passes the auth
 * handler. GET paths then render the home page, the status or the state snapshot. POST paths bind
 * CSRF-checked forms and run them against the settings manager or the node facade. Registration
 * posts update the stored settings directly. All other posts go through handleCommand, which sends
 * an empty response on success and passes operation errors to the context.
 */
package com.torronix.buildcache.node.ui;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.operation.SetCredentialsCommand;
import com.torronix.buildcache.common.operation.SetMaxArtifactSizeCommand;
import com.torronix.buildcache.common.operation.SetTargetSizeCommand;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.facade.NodeFacade;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.node.ui.auth.AuthHandler;
import com.torronix.ratpack.appmeta.version.ApplicationIdentity;
import com.torronix.ratpack.form.FormBinder;

import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Function;

import ratpack.exec.Operation;
import ratpack.func.Action;
import ratpack.handling.Chain;
import ratpack.handling.Context;
import ratpack.jackson.Jackson;

@Singleton
public final class NodeUiRoutes implements Action<Chain> {
    private final AuthHandler authHandler;
    private final NodeSettingsManager settingsManager;
    private final ApplicationIdentity appIdentity;
    private final FormBinder requestBinder;
    private final UiStatusService statusService;
    private final NodeFacade nodeFacade;

    @Inject
    public NodeUiRoutes(AuthHandler authHandler,
                        NodeSettingsManager settingsManager,
                        ApplicationIdentity appId,
                        FormBinder requestBinder,
                        UiStatusService statusService,
                        NodeFacade nodeFacade) {
        this.authHandler = authHandler;
        this.settingsManager = settingsManager;
        this.appIdentity = appId;
        this.requestBinder = requestBinder;
        this.statusService = statusService;
        this.nodeFacade = nodeFacade;
    }

    public void registerRoutes(Chain chain) {
        // Registering authHandler with all before any route makes it run ahead of every route
        // below, because Ratpack tries handlers in chain order. The root GET waits asynchronously
        // for the node state, then renders the home page with the registration settings, the
        // status, today's date and the application description.
        chain.all(authHandler)
            .get(ctx -> nodeFacade.getNodeState().then(state ->
                ctx.render(NodeHomePage.create(
                    settingsManager.getRegistrationSettings(),
                    state,
                    statusService.buildStatus(),
                    LocalDate.now(),
                    appIdentity.description)
            )))

            .get("status", ctx -> {
                // The status is rebuilt on every request rather than cached, and its HTML message
                // is returned inside the JSON.
                ctx.render(Jackson.json(statusService.buildStatus()));
            })

            .get("snapshot", ctx -> nodeFacade.getNodeState().then(s -> {
                // Wrapping the state means that only the UI getters are serialised.
                ctx.render(Jackson.json(new NodeStateSnapshotUI(s)));
            }))

            .post("registration", ctx -> {
                // The stored secret serves as the default when the form does not send one
                requestBinder.bindFormWithCsrfAndDefaults(ctx, NodeRegistrationSettings.class, d -> {
                    // getRegistrationSettings can return null before any registration exists; in
                    // that case no default secret is added.
                    Optional.ofNullable(settingsManager.getRegistrationSettings()).ifPresent(s -> {
                        d.put("secret", s.secret);
                    });
                }).nextOp(settingsManager::updateRegistration)
                    .then(s -> ctx.getResponse().send());
            })

            .post("purge", ctx -> {
                // The purge command has no fields of its own; binding to Void still goes through
                // the CSRF-checked form binding, and the bound value is ignored.
                handleCommand(ctx, Void.class, v -> nodeFacade.clearCache());
            })

            .post("target-cache-size", ctx -> {
                handleCommand(ctx, SetTargetSizeCommand.class, nodeFacade::setTargetSize);
            })

            .post("max-artifact-size", ctx -> {
                handleCommand(ctx, SetMaxArtifactSizeCommand.class, nodeFacade::setMaxArtifactSize);
            })

            .post("credentials", ctx -> {
                handleCommand(ctx, SetCredentialsCommand.class, nodeFacade::setCredentials);
            });
    }

    /**
     * Binds the form to the given command type and passes the bound command to executor to get an
     * Operation. Success sends an empty response; an error in the Operation goes to ctx.error
     * instead.
     */
    private <T> void handleCommand(Context ctx, Class<T> command, Function<? super T, ? extends Operation> executor) {
        requestBinder.bindFormWithCsrf(ctx, command).then(parsedCommand ->
            executor.apply(parsedCommand).onError(ctx::error).then(() -> ctx.getResponse().send())
        );
    }

    /**
     * Ratpack entry point; it delegates so that the same routes can also be added to a chain
     * through registerRoutes.
     */
    @Override
    public void execute(Chain chain) throws Exception {
        registerRoutes(chain);
    }
}
