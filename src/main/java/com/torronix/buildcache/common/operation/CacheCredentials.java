/*
 * Holds who may use the cache: an optional anonymous access level plus named users, each with
 * their own level. It converts to and from the RPC AccessControl_1 form, and toAccessPolicy builds
 * the core AccessControl policy from it. A null anonymousLevel marks no anonymous access; ofUsers
 * sets it and hasAnonymousAccess reads it. The nested class-level constraint rejects a value that
 * has neither anonymous access nor users, and one that repeats a username.
 */
package com.torronix.buildcache.common.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.torronix.annotations.Internal;
import com.torronix.annotations.Tracked;
import com.torronix.buildcache.rpc.shared.AccessControl_1;
import com.torronix.ratpack.validation.ValidationGroupSequence;
import com.torronix.ratpack.validation.ValidationGroups;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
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

@CacheCredentials.ValidCacheCredentials
@ValidationGroups(groups = ValidationGroupSequence.class)
@Internal
public final class CacheCredentials {

    public final AccessLevel anonymousLevel;

    /**
     * The element-level ConvertGroup means that validating in SequenceStepGroup checks each
     * CacheUser's own Default-group constraints, such as its non-empty username and password.
     */
    @NotNull(groups = ValidationGroupSequence.SequenceStepGroup.class)
    public final List<@NotNull(groups = ValidationGroupSequence.SequenceStepGroup.class) @Valid @ConvertGroup(
            from = ValidationGroupSequence.SequenceStepGroup.class,
            to = Default.class
    ) CacheUser> users;

    @JsonCreator
    public CacheCredentials(@JsonProperty("anonymousLevel") AccessLevel anonymousLevel, @JsonProperty("users") List<CacheUser> users) {
        this.anonymousLevel = anonymousLevel;
        this.users = users;
    }

    @JsonIgnore
    public boolean hasAnonymousAccess() {
        return anonymousLevel != null;
    }

    public static CacheCredentials fromAccessControl(AccessControl_1 accessControl) {
        // Lists.transform gives a lazy view, so CacheUser::fromUser runs on each element access,
        // and an unmappable RPC level throws at that point rather than here.
        List<CacheUser> users = Lists.transform(accessControl.users, CacheUser::fromUser);
        // A null RPC anonymous level stays null, which means users-only access.
        if (accessControl.anonymousLevel == null) {
            return ofUsers(users);
        }
        return new CacheCredentials(AccessLevel.fromRpc(accessControl.anonymousLevel), users);
    }

    /**
     * Anonymous READWRITE with no users passes the validator because the anonymous level is set.
     */
    public static CacheCredentials open() {
        return new CacheCredentials(AccessLevel.READWRITE, Collections.emptyList());
    }

    public static CacheCredentials ofUsers(List<CacheUser> users) {
        return new CacheCredentials(null, users);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheCredentials that = (CacheCredentials) o;
        // Enum levels compare by identity, and the users lists compare element by element through
        // CacheUser.equals.
        return anonymousLevel == that.anonymousLevel &&
               Objects.equal(users, that.users);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(anonymousLevel, users);
    }

    public com.torronix.buildcache.core.access.AccessControl toAccessPolicy() {
        return com.torronix.buildcache.core.access.AccessControl.create(builder -> {
            // Anonymous permission is set only when present, so users-only credentials give the
            // builder no anonymous entry.
            if (anonymousLevel != null) {
                builder.withAnonymousPermission(anonymousLevel.toCoreLevel());
            }
            // Users are added in list order, each with its username/password and its level mapped
            // to a core Permission.
            users.forEach(user ->
                    builder.withUser(user.toPasswordCredentials(), user.level.toCoreLevel()));
        });
    }

    public AccessControl_1 toAccessControl() {
        // A null anonymous level maps back to a null RPC level, mirroring fromAccessControl, so
        // converting out and back keeps the users-only case.
        return new AccessControl_1(
                anonymousLevel == null ? null : anonymousLevel.toRpcLevel(),
                Lists.transform(users, CacheUser::toUser));
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @Constraint(validatedBy = ValidCacheCredentials.CacheCredentialsValidator.class)
    @Tracked
    public @interface ValidCacheCredentials {

        String message() default "";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};

        class CacheCredentialsValidator implements ConstraintValidator<ValidCacheCredentials, CacheCredentials> {

            @Override
            public void initialize(ValidCacheCredentials constraintAnnotation) {

            }

            @Override
            public boolean isValid(CacheCredentials cacheCredentials, ConstraintValidatorContext context) {
                List<CacheUser> cacheUsers = cacheCredentials.users;
                // No anonymous level and no users is rejected with its own message in place of the
                // empty default one.
                if (cacheCredentials.anonymousLevel == null && cacheUsers.isEmpty()) {
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("Cannot disable anonymous access, but provide no credentials")
                            .addConstraintViolation();
                    return false;
                }

                // Counts usernames in a multiset and keeps those seen more than once. For users
                // u1, u2, u1 the counts are u1=2 and u2=1, giving [u1]; each repeated name appears
                // once in the list.
                List<String> duplicateUsernames = FluentIterable.from(FluentIterable.from(cacheUsers)
                        .transform(user -> user.username)
                        .toMultiset()
                        .entrySet())
                        .filter(entry -> entry.getCount() > 1)
                        .transform(Multiset.Entry::getElement)
                        .toList();
                // Reaching here means at least one user or anonymous access exists and no username
                // repeats.
                if (duplicateUsernames.isEmpty()) {
                    return true;
                }

                context.disableDefaultConstraintViolation();
                // The names go in as a message parameter, so they are not read as a message template.
                context.unwrap(HibernateConstraintValidatorContext.class)
                        .addMessageParameter("duplicateUsernames", duplicateUsernames)
                        .buildConstraintViolationWithTemplate("Duplicate usernames: {duplicateUsernames}")
                        .addConstraintViolation();
                return false;
            }
        }
    }
}
