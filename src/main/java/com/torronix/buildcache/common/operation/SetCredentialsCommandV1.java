/*
 * Carries a primary and an alternate username/password pair as four flat fields and turns them
 * into a CredentialPair of PasswordCredentials. The class-level NoPartialCredentials constraint
 * builds the same two credentials and fails if either one reports itself partial. Validation and
 * toCredentials each build their own instances from the current field values.
 */
package com.torronix.buildcache.common.operation;

import com.torronix.annotations.Internal;
import com.torronix.annotations.Tracked;
import com.torronix.ratpack.auth.PasswordCredentials;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@SetCredentialsCommandV1.NoPartialCredentials
@Internal
public final class SetCredentialsCommandV1 {

    public String primaryUsername;
    public String primaryPassword;
    public String alternateUsername;
    public String alternatePassword;

    /**
     * Builds both pairs even when fields are null; it does no checking itself, which is left to
     * the class constraint.
     */
    public CredentialPair toCredentials() {
        return new CredentialPair(
                new PasswordCredentials(primaryUsername, primaryPassword),
                new PasswordCredentials(alternateUsername, alternatePassword));
    }

    /**
     * The primary and alternate username/password pairs built by toCredentials.
     */
    public static final class CredentialPair {

        /**
         * Each field holds the pair built from the matching username and password fields, and
         * either may carry nulls.
         */
        public final PasswordCredentials primary;
        public final PasswordCredentials alternate;

        public CredentialPair(PasswordCredentials primary, PasswordCredentials alternate) {
            this.primary = primary;
            this.alternate = alternate;
        }
    }

    /**
     * Package-private, so the constraint can annotate types only in this package. Its default
     * message is what callers see, since the validator adds no custom violation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    @Constraint(validatedBy = NoPartialCredentials.PartialCredentialsValidator.class)
    @Tracked
    @interface NoPartialCredentials {

        String message() default "Partial credentials are not allowed";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};

        class PartialCredentialsValidator implements ConstraintValidator<SetCredentialsCommandV1.NoPartialCredentials, SetCredentialsCommandV1> {
            @Override
            public void initialize(NoPartialCredentials constraintAnnotation) {
            }

            @Override
            public boolean isValid(SetCredentialsCommandV1 value, ConstraintValidatorContext context) {
                // Both pairs are checked, and one partial pair fails the whole command with the
                // single default message.
                PasswordCredentials primary = new PasswordCredentials(value.primaryUsername, value.primaryPassword);
                PasswordCredentials alternate = new PasswordCredentials(value.alternateUsername, value.alternatePassword);
                return !primary.isPartial() && !alternate.isPartial();
            }
        }
    }
}
