/*
 * Enforces password rules, throwing IllegalStateException that names the first failed rule and
 * returning nothing on success. Rules are checked in insertion order with the length rule appended
 * last. So a short password with upper and lower case but no digit reports the digit rule, not the
 * length rule.
 */
package com.torronix.ratpack.auth;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class PasswordStrength {

    private static final int DEFAULT_MIN_LENGTH = 20;

    /**
     * Each predicate uses find, so a rule is met if its pattern occurs anywhere; "aaaa" matches
     * the repeat pattern and so fails that rule. A space does not count as a special character.
     */
    private static final Map<String, Predicate<String>> RULES = ImmutableMap.<String, Predicate<String>>builder()
        .put("contains upper case char", Pattern.compile("\\p{javaUpperCase}").asPredicate())
        .put("contains lower case char", Pattern.compile("\\p{javaLowerCase}").asPredicate())
        .put("contains number", Pattern.compile("\\p{javaDigit}").asPredicate())
        .put("contains special char", Pattern.compile("[^\\p{javaLetterOrDigit} ]").asPredicate())
        .put("does not contain the same character repeating four times", Pattern.compile("(.)\\1{3}").asPredicate().negate())
        // These chars may require escaping and cause problems, so disallow them
        .put("does not contain problematic characters", Pattern.compile("[!$\\\\]").asPredicate().negate())
        .build();

    public static void checkPassword(String name, String password) {
        checkPasswordWithMinLength(name, password, DEFAULT_MIN_LENGTH);
    }

    public static void checkPasswordWithMinLength(String name, String password, int minPasswordLength) {
        ImmutableMap.<String, Predicate<String>>builder()
            .putAll(RULES)
            .put("is at least " + minPasswordLength + " characters long", Pattern.compile(".{" + minPasswordLength + ",}").asPredicate())
            .build()
            .forEach((desc, pred) -> {
                if (!pred.test(password)) {
                    throw new IllegalStateException(name + " password failed strength requirement: " + desc);
                }
            });

    }

    private PasswordStrength() {}

}
