package com.torronix.ratpack.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines default groups for validation, used when no groups are given explicitly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface ValidationGroups {
    /**
     * Used only when validate is called with no groups; may be empty.
     */
    Class<?>[] groups();
}
