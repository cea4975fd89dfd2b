/*
 * Runtime-retained marker annotation that can be placed only on types, so reflection can look for
 * it.
 */
package com.torronix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Tracked {}
