/*
 * Models a cache's access settings: an anonymous access level and a list of user credentials. The
 * class-level ValidAccessControl constraint rejects settings that turn anonymous access off while
 * listing no users, and settings that repeat a username. The list and its entries are declared
 * non-null in a sequence step group. @ConvertGroup maps that group to Default when cascading into
 * each User_1, so each user's own field constraints apply.
 */
package com.torronix.buildcache.rpc.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Multiset;
import com.torronix.annotations.Internal;
import com.torronix.annotations.Tracked;
import com.torronix.ratpack.validation.ValidationGroupSequence;
import com.torronix.ratpack.validation.ValidationGroups;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.groups.ConvertGroup;
import javax.validation.groups.Default;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

@Internal
@AccessControl_1.ValidAccessControl
@ValidationGroups(groups = ValidationGroupSequence.class)
public final class AccessControl_1 {

    /**
     * Null means anonymous access is disabled, which the validator allows only when at least one
     * user is listed.
     */
    public final AccessLevel anonymousLevel;
    @NotNull(groups = ValidationGroupSequence.SequenceStepGroup.class)
    public final List<@NotNull(groups = ValidationGroupSequence.SequenceStepGroup.class) @Valid @ConvertGroup(from = ValidationGroupSequence.SequenceStepGroup.class, to = Default.class) User_1> users;

    @JsonCreator
    public AccessControl_1(
        @JsonProperty("anonymousLevel") AccessLevel anonymousLevel,
        @JsonProperty("users") List<User_1> users
    ) {
        this.anonymousLevel = anonymousLevel;
        this.users = users;
    }

    @Tracked
    @Constraint(validatedBy = ValidAccessControl.AccessControlValidator.class)
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ValidAccessControl {
        String message() default "";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};

        class AccessControlValidator implements ConstraintValidator<ValidAccessControl, AccessControl_1> {
            public void configure(ValidAccessControl constraintAnnotation) {
            }

            public boolean check(AccessControl_1 accessControl, ConstraintValidatorContext context) {
                // A null object passes, leaving nullness to @NotNull constraints as Bean
                // Validation does.
                if (accessControl == null) {
                    return true;
                }

                List<User_1> cacheUsers = accessControl.users;

                // A null level with an empty user list fails. Its own message replaces the
                // annotation's empty default.
                if (accessControl.anonymousLevel == null && cacheUsers.isEmpty()) {
                    context.disableDefaultConstraintViolation();
                    context
                        .buildConstraintViolationWithTemplate(
                            "Cannot disable anonymous access, but provide no credentials"
                        ).addConstraintViolation();

                    return false;
                }

                // Counts usernames in a multiset and keeps each name seen more than once, listed
                // once. For example, users alice, bob, alice yield [alice], while three distinct
                // names yield an empty list.
                List<String> duplicateUsernames = FluentIterable.from(
                    FluentIterable
                        .from(cacheUsers)
                        .transform(u -> u.username)
                        .toMultiset()
                        .entrySet()
                    )
                    .filter(e -> e.getCount() > 1)
                    .transform(Multiset.Entry::getElement)
                    .toList();

                // No repeated name means both checks passed.
                if (duplicateUsernames.isEmpty()) {
                    return true;
                }

                // Dropping the default violation leaves the duplicate-name message as the only one
                // reported.
                context.disableDefaultConstraintViolation();
                // The names go in as a message parameter, so they are not read as a message template.
                context
                    .unwrap(HibernateConstraintValidatorContext.class)
                    .addMessageParameter("duplicateUsernames", duplicateUsernames)
                    .buildConstraintViolationWithTemplate("Duplicate usernames: {duplicateUsernames}")
                    .addConstraintViolation();

                return false;
            }

            // The interface methods delegate to the methods above
            @Override
            public boolean isValid(AccessControl_1 o, ConstraintValidatorContext context) {
                return check(o, context);
            }

            @Override
            public void initialize(ValidAccessControl annotation) {
                configure(annotation);
            }
        }
    }

}
