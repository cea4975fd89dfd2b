package com.torronix.ratpack.feature;

import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.torronix.annotations.AnnotationValidator;
import com.torronix.annotations.Tracked;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import ratpack.func.Action;
import ratpack.util.Exceptions;

/**
 * <p>
 * Extension of a very simple {@linkplain Feature feature toggle} that has access to configuration.
 * <b>Config features are meant to be used when the feature toggling requires access to configuration
 * (e.g. based on the presence of the correct data)</b>.
 * </p>
 *
 * <p>
 * Registration is the same logic as {@linkplain Feature}, with the main addition being a {@code conf} method, which
 * is used to obtain the configuration instance.
 * </p>
 */
@Tracked
public interface ConfigFeature<T> extends Feature {

    /**
     * Configures and registers a new feature within Guice
     *
     * See {@linkplain Feature#bind(Class, Binder, Consumer)}
     */
    static <C, T extends ConfigFeature<C>> void register(Class<T> type, Binder binder, Consumer<? super FeatureSpec<C>> spec) {

        // Fails at module configuration if the type lacks the required annotation.
        AnnotationValidator.requireAnnotation(type, "is feature type");

        // Only a provider is available while binding, so Features is resolved when the feature is
        // first injected.
        Provider<Features> provider = binder.getProvider(Features.class);

        // Singleton, so every injection point shares one instance that is created once.
        binder.bind(type).toProvider(() -> provider.get().create(type, spec)).in(Singleton.class);
        // Also added to the Set<Feature> multibinding so all registered features can be
        // enumerated.
        Multibinder.newSetBinder(binder, Feature.class).addBinding().to(type);
    }

    /**
     * Get the feature config
     */
    T conf();

    /**
     * Runs the block only when enabled, and rethrows any checked exception from it unchecked.
     */
    default void applyConfig(Action<T> block) {
        if (isEnabled()) {
            Exceptions.uncheck(() -> block.execute(conf()));
        }
    }

    /**
     * A null config gives an empty Optional, as does a mapper that returns null.
     */
    default <U> Optional<U> mapIfEnabled(Function<? super T, ? extends U> mapper) {
        if (isEnabled()) {
            return Optional.ofNullable(conf()).map(mapper);
        }
        return Optional.empty();
    }

    /**
     * Handler for config feature proxies. It answers conf() with the stored config and runs
     * ConfigFeature's own default methods; every other call goes to the Feature handler.
     */
    class ConfigFeatureHandler<C> extends FeatureInvocationHandler {

        private final C config;

        ConfigFeatureHandler(Class<?> type, C config, boolean optional, boolean requestOverridable, boolean exposeToUi, Supplier<Boolean> enabled) {
            super(type, optional, requestOverridable, exposeToUi, enabled);
            this.config = config;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // Matched by name only, so any method named conf returns the config whatever its
            // parameters.
            if (methodName.equals("conf")) {
                return config;
            } else if (method.isDefault() && method.getDeclaringClass().equals(ConfigFeature.class)) {
                return invokeDefault(proxy, method, args);
            } else {
                return super.invoke(proxy, method, args);
            }
        }

        private static Object invokeDefault(Object proxy, Method method, Object[] args) throws Throwable {
            method.setAccessible(true);

            // unreflectSpecial runs the interface body directly on the proxy. Calling the method
            // on the proxy would re-enter invoke and recurse.
            return MethodHandles.lookup()
                    .in(method.getDeclaringClass())
                    .unreflectSpecial(method, method.getDeclaringClass())
                    .bindTo(proxy)
                    .invokeWithArguments(args);
        }
    }
}
