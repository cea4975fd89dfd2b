/*
 * Models the controller connection state as a closed family of nested status classes. Stateless
 * states such as Idle, Connecting and SignedOut are told apart only by their class, while failure
 * and signed-in states carry a detail value. Equality, hashing and text all start from the class
 * and then add that detail, so two statuses describing the same situation compare equal even when
 * they are separate objects.
 */
package com.torronix.buildcache.node.controller.client;

import com.torronix.annotations.ConfigMarker;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerSignIn_1;

import java.net.URI;

public abstract class ControllerConnectionStatus {

    /**
     * With the only constructor private, just the nested classes can extend this type, so the
     * states listed here are the complete set.
     */
    private ControllerConnectionStatus() {
    }

    @ConfigMarker
    public static class Idle extends ControllerConnectionStatus {}

    @ConfigMarker
    public static class Connecting extends ControllerConnectionStatus {}

    @ConfigMarker
    public static class ConnectionFailed extends ControllerConnectionStatus {
        /**
         * This is the only detail field that is private; the other states expose theirs as public
         * fields.
         */
        private final Throwable error;

        ConnectionFailed(Throwable error) {
            this.error = error;
        }

        /**
         * super.equals has already confirmed that o has exactly this class, which makes the cast
         * safe. Only the error messages are compared, so two failures built from different
         * exceptions with the same message are equal. Both errors and their messages must be
         * non-null, since they are dereferenced here.
         */
        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                ConnectionFailed that = (ConnectionFailed) o;
                return error.getMessage().equals(that.error.getMessage());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The class hash is mixed with the message hash so that equal statuses hash alike:
            // result = 31 * classHash + messageHash.
            int result = super.hashCode();
            result = 31 * result + error.getMessage().hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ConnectionFailed{" + error + '}';
        }
    }

    @ConfigMarker
    public static class SignedIn extends ControllerConnectionStatus {
        public final URI pageAddress;

        /**
         * The page address is a required value: equals, hashCode and toString all dereference it.
         */
        SignedIn(URI nodePageAddress) {
            pageAddress = nodePageAddress;
        }

        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                SignedIn that = (SignedIn) o;
                return pageAddress.equals(that.pageAddress);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + pageAddress.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SignedIn{" + pageAddress + '}';
        }
    }

    @ConfigMarker
    public static class SignedOut extends ControllerConnectionStatus {}

    @ConfigMarker
    public static class SignInFailure extends ControllerConnectionStatus {
        /**
         * The failure reason comes from the sign-in RPC's response and is compared with its own
         * equals, so its type decides when two SignInFailure statuses match.
         */
        public final Node2ControllerSignIn_1.Response.Failure reason;

        SignInFailure(Node2ControllerSignIn_1.Response.Failure reason) {
            this.reason = reason;
        }

        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                SignInFailure that = (SignInFailure) o;
                return reason.equals(that.reason);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + reason.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SignInFailure{" + reason + '}';
        }
    }

    @ConfigMarker
    public static class ControllerError extends ControllerConnectionStatus  {
        /**
         * Unlike the throwable-based states, this one holds only a message string, and that string
         * is the whole of its identity.
         */
        public final String message;

        ControllerError(String message) {
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                ControllerError that = (ControllerError) o;
                return message.equals(that.message);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + message.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ControllerError{" + message + '}';
        }
    }

    @ConfigMarker
    public static class NotController extends ControllerConnectionStatus {
        public final Throwable error;

        NotController(Throwable error) {
            this.error = error;
        }

        @Override
        public boolean equals(Object o) {
            // As in ConnectionFailed, matching is by message text alone, not by exception type.
            if (super.equals(o)) {
                NotController that = (NotController) o;
                return error.getMessage().equals(that.error.getMessage());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + error.getMessage().hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Prints the exception's simple class name and message, for example
            // "NotController{IOException: refused}", rather than the throwable's own toString.
            return "NotController{" + error.getClass().getSimpleName() + ": " + error.getMessage() + '}';
        }
    }

    @ConfigMarker
    public static class UnknownError extends ControllerConnectionStatus {
        public final Throwable error;

        UnknownError(Throwable error) {
            this.error = error;
        }

        @Override
        public boolean equals(Object o) {
            // Same message-only comparison as the other throwable-carrying states; the message
            // must be non-null.
            if (super.equals(o)) {
                UnknownError that = (UnknownError) o;
                return error.getMessage().equals(that.error.getMessage());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + error.getMessage().hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "UnknownError{" + error + '}';
        }
    }

    /**
     * Base equality is class identity, so any two Idle instances are equal. Subclasses call this
     * first and cast only after it returns true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        return getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // This matches the class-only equality above; subclasses then fold their detail value into
        // this seed.
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        // Stateless states print as their bare simple name, such as "Idle"; states with details
        // override this.
        return getClass().getSimpleName();
    }
}
