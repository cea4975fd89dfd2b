package com.torronix.ratpack.feature;

import com.google.common.base.CaseFormat;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.torronix.annotations.AnnotationValidator;
import com.torronix.annotations.Tracked;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ratpack.func.Block;

/**
 * <p>
 * A very simple toggle mechanism for use in code if a specific module or component should be enabled,
 * that does not need access to other configuration or state. The enablement logic can decide by using
 * the current application mode, environment and audience of this application.
 * </p>
 *
 * <p>
 * To be used, a feature needs to be registered (usually) inside the Guice module code - this will take any
 * simple logic needed to decide a feature and create specific Guice bindings.
 * </p>
 *
 * Note: for features that require access to configuration, see {@linkplain ConfigFeature}
 *
 * Once the feature is specified, it can be used simply as:
 *
 * <pre>{@code
 * @Inject MyFeature feature;
 *
 * if(feature.isEnabled())  {
 *  .... code if feature is enabled
 * }
 *
 * // equivalent
 * feature.executeIfEnabled(() -> {
 *   ... code if the feature is enabled
 * });
 * }</pre>
 */
@Tracked
public interface Feature {

    /**
     * Configures and registers a new feature within Guice
     *
     * @param type     The interface type extending {@link Feature}
     * @param binder   Your module binder
     * @param builder The additional specs of the feature
     * @see FeatureBuilder
     */
    static <T extends Feature> void bind(Class<T> type, Binder binder, Consumer<? super FeatureBuilder> builder) {

        // Fails at module configuration if the type lacks the required annotation.
        AnnotationValidator.requireAnnotation(type, "is feature type");

        // Features is only available as a provider while binding, and is resolved on the first
        // injection.
        Provider<Features> provider = binder.getProvider(Features.class);

        // Singleton, so the proxy is created once per injector and shared by every injection
        // point.
        binder.bind(type)
                .toProvider(() -> provider.get().createFeature(type, builder))
                .in(Singleton.class);

        // Also added to the Set<Feature> multibinding so all registered features can be
        // enumerated.
        Multibinder.newSetBinder(binder, Feature.class).addBinding().to(type);
    }

    /**
     * Checks if the feature is enabled.
     */
    boolean isEnabled();

    /**
     * Is this feature optional?
     */
    default boolean isOptional() {
        return false;
    }

    /**
     * Is this feature able to be overridden via request?
     */
    default boolean isRequestOverridable() {
        return false;
    }

    /**
     * Should this feature be exposed to UI?
     */
    default boolean isExposeToUi() {
        return false;
    }

    /**
     * Run a specific block of code that should only be run if the feature is enabled.
     */
    default void runIfEnabled(Runnable block) {
        if (isEnabled()) {
            block.run();
        }
    }

    /**
     * Execute a block that is allowed to throw checked exceptions if the feature is enabled
     */
    default void executeIfEnabled(Block block) throws Exception {
        if (isEnabled()) {
            block.execute();
        }
    }

    /**
     * @return the key used to configure this feature
     */
    default String key() {
        // On a proxy, getClass() is the proxy class, so the key comes from the Feature interface
        // that the proxy implements.
        return featureKey(getClass());
    }

    /**
     * @return the feature class
     */
    default Class<? extends Feature> featureClass() {
        return Feature.resolveFeatureClass(getClass());
    }

    /**
     * An interface is returned as is. For a class, this takes the first directly implemented
     * interface that extends Feature. Superclass interfaces are not searched, so a class that only
     * inherits its Feature interface is rejected.
     */
    static Class<? extends Feature> resolveFeatureClass(Class<? extends Feature> type) {
        Class<?> targetType = null;
        if (!type.isInterface()) {
            for (Class<?> aClass : type.getInterfaces()) {
                if (Feature.class.isAssignableFrom(aClass)) {
                    targetType = aClass;
                    break;
                }
            }
        } else {
            targetType = type;
        }

        if (targetType == null) {
            throw new IllegalArgumentException(type + " is not a Feature subtype");
        }
        @SuppressWarnings("unchecked") Class<? extends Feature> featureClass = (Class<? extends Feature>) targetType;
        return featureClass;
    }

    /**
     * Strips a trailing "Feature" and converts the rest to lower camel case: EmailSenderFeature
     * gives "emailSender", and MyFeature gives "my".
     */
    static String featureKey(Class<? extends Feature> type) {
        Class<?> targetType = resolveFeatureClass(type);
        String name = targetType.getSimpleName();
        if (name.endsWith("Feature")) {
            name = name.substring(0, name.length() - "Feature".length());
        }
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, name);
    }

    /**
     * Backs every feature proxy. It answers the flag methods from stored values, gives equals and
     * hashCode identity semantics, and runs Feature default methods on the proxy itself.
     */
    class FeatureInvocationHandler implements InvocationHandler {

        private final Class<?> featureType;
        private final Supplier<Boolean> enabledSupplier;
        private final boolean optional;
        private final boolean requestOverridable;
        private final boolean exposeToUi;

        FeatureInvocationHandler(Class<?> type, boolean optional, boolean requestOverridable, boolean exposeToUi, Supplier<Boolean> enabled) {
            this.featureType = type;
            this.enabledSupplier = enabled;
            this.optional = optional;
            this.requestOverridable = requestOverridable;
            this.exposeToUi = exposeToUi;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if (methodName.equals("isEnabled")) {
                // The supplier is queried on every call; nothing is cached here.
                return enabledSupplier.get();
            } else if (methodName.equals("isOptional")) {
                return optional;
            } else if (methodName.equals("isRequestOverridable")) {
                return requestOverridable;
            } else if (methodName.equals("isExposeToUi")) {
                return exposeToUi;
            } else if (methodName.equals("toString")) {
                return "[Feature=" + featureType.getName() + "]";
            } else if (methodName.equals("hashCode")) {
                // Identity hashing keeps proxies usable as map keys without calling back into any
                // user code.
                return System.identityHashCode(proxy);
            } else if (methodName.equals("equals") && args.length == 1) {
                return proxy == args[0];
            } else if (method.isDefault() && Feature.class.isAssignableFrom(method.getDeclaringClass())) {
                return invokeDefault(proxy, method, args);
            } else {
                // An abstract method added to a subinterface has no answer here and fails only
                // when it is called.
                throw new NoSuchMethodException("Feature does not have method: " + method);
            }
        }

        // Calls the interface default method on the proxy (InvocationHandler.invokeDefault, Java 16+)
        private static Object invokeDefault(Object proxy, Method method, Object[] args) throws Throwable {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
    }
}
