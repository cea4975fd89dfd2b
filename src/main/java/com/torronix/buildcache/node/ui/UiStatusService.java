/*
 * Turns the node's registration and controller connection state into a UiStatus whose message is
 * HTML for the UI. buildStatus first checks for stored registration settings. It then matches the
 * client's connection status type with instanceof and builds a message. Text taken from the status
 * object is escaped before it is placed into the markup. Sign-in failures are mapped to fixed
 * sentences by their reason.
 */
package com.torronix.buildcache.node.ui;

import com.google.common.html.HtmlEscapers;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.controller.client.ControllerConnectionStatus;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerSignIn_1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class UiStatusService {
    private static final Logger LOG = LoggerFactory.getLogger(UiStatusService.class);

    private final NodeSettingsManager settingsManager;
    private final ControllerClient client;

    @Inject
    UiStatusService(NodeSettingsManager settingsManager, ControllerClient client) {
        this.settingsManager = settingsManager;
        this.client = client;
    }

    /**
     * Only failure states set the error flag; missing settings and in-progress states are reported
     * as non-errors. Idle, Connecting and SignedOut all produce the same connecting message, so a
     * signed-out node looks the same as one that is still trying.
     */
    UiStatus buildStatus() {
        if (settingsManager.getRegistrationSettings() == null) {
            return new UiStatus(false, "No connection settings have been set.");
        }

        ControllerConnectionStatus status = client.getConnectionStatus();
        if (status instanceof ControllerConnectionStatus.Idle || status instanceof ControllerConnectionStatus.Connecting || status instanceof ControllerConnectionStatus.SignedOut) {
            return new UiStatus(false, "<span class='connecting'>Connecting…</span>");
        } else if (status instanceof ControllerConnectionStatus.SignedIn) {
            // The page address is escaped before it goes into both the href attribute and the link
            // text.
            String nodePageAddress = ((ControllerConnectionStatus.SignedIn) status).pageAddress.toASCIIString();
            return new UiStatus(false, "Connected.<br>" + "<a class=\"node-page\" href=\"" + (escapeHtml(nodePageAddress) + "\">" + escapeHtml(nodePageAddress) + "</a>"));
        } else if (status instanceof ControllerConnectionStatus.ControllerError) {
            // Only the controller's message is escaped; the fixed markup around it is written as
            // is.
            return errorStatus("Acme Hub returned an error.<br>"
                + "Message: " + escapeHtml(((ControllerConnectionStatus.ControllerError) status).message));
        } else if (status instanceof ControllerConnectionStatus.SignInFailure) {
            String message = "Connecting failed.</br>";
            // The reason enum is turned into its sentence by describeSignInFailure and appended
            // after the fixed prefix.
            Node2ControllerSignIn_1.Response.Failure reason = ((ControllerConnectionStatus.SignInFailure) status).reason;
            message += describeSignInFailure(reason);
            return errorStatus(message);
        } else if (status instanceof ControllerConnectionStatus.UnknownError) {
            return errorStatus("An unknown error occurred trying to connect.");
        } else if (status instanceof ControllerConnectionStatus.ConnectionFailed) {
            return errorStatus("A connection could not be made to the specified server.<br/>Please check the settings.");
        } else if (status instanceof ControllerConnectionStatus.NotController) {
            return errorStatus("Connecting failed.</br>The provided address is not the address of a Acme Hub server.");
        } else {
            // Any status type without a branch above is logged by its class name and shown as a
            // generic error. A new status type therefore needs its own branch here to get a
            // specific message.
            LOG.error("Unhandled controller connection status: " + status.getClass().getSimpleName());
            return new UiStatus(true, "An unexpected error occurred.");
        }
    }

    private UiStatus errorStatus(String message) {
        return new UiStatus(true, message);
    }

    /**
     * The Guava HTML escaper replaces characters such as less-than, greater-than, ampersand and
     * quotes, so the text cannot open tags or close the href attribute.
     */
    private String escapeHtml(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    /**
     * Two handshake-rejection reasons share one message, and any reason not listed falls to
     * default. A null reason throws NullPointerException at the switch.
     */
    private String describeSignInFailure(Node2ControllerSignIn_1.Response.Failure failure) {
        switch (failure) {
            case UNKNOWN_NODE:
                return "The server has no record of a node with the supplied key.";
            case NODE_DISABLED:
                return "This build cache node has been disabled by Acme Hub.";
            case INCORRECT_SECRET:
                return "The provided secret is incorrect.";
            case ERROR_CALLING_NODE:
                return "Acme Hub could not contact this node via the provided address.";
            case UNSUPPORTED_VERSION:
                return "The Acme Hub version does not support this version of the build cache node software.";
            case KEY_REJECTED_BY_NODE:
            case SECRET_REJECTED_BY_NODE:
                return "The sign-in handshake failed.";
            default:
                return "An unknown error occurred.";
        }
    }
}
