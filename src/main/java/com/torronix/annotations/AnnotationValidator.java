package com.torronix.annotations;

public final class AnnotationValidator {

    /**
     * Only classes in com.torronix are checked. The scan event model package is exempt, and other
     * classes always pass.
     */
    public static void requireAnnotation(Class<?> clazz, String reason) {
        if (isTorronixClass(clazz)) {
            if (!clazz.isAnnotationPresent(ConfigMarker.class)) {
                throw new IllegalStateException("Class " + clazz.getName() + " is missing required @" + ConfigMarker.class.getName() + ", reason: " + reason);
            }
        }
    }

    public static void requireAnnotations(Class<?> clazz, String reason) {
        if (isTorronixClass(clazz)) {
            // Both annotations must be present. Lacking either one throws.
            if (!clazz.isAnnotationPresent(ConfigMarker.class) || !clazz.isAnnotationPresent(Internal.class)) {
                throw new IllegalStateException("Class " + clazz.getName() + " requires both @" + ConfigMarker.class.getSimpleName() + " and @" + Internal.class.getSimpleName() + ", reason: " + reason);
            }
        }
    }

    public static boolean isTorronixClass(Class<?> clazz) {
        // The trailing dot keeps names such as "com.torronixfoo" from matching.
        return clazz.getName().startsWith("com.torronix.") && !clazz.getName().startsWith("com.torronix.scan.eventmodel");
    }

    private AnnotationValidator() {}
}
