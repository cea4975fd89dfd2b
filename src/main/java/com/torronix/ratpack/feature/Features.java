/*
 * Builds feature objects as JDK dynamic proxies whose enabled state comes from rules set in a
 * builder callback. create and createFeature make a spec, hand it to the caller's action to
 * collect include and exclude rules, defaults and flags, then build an invocation handler from
 * them. The enabled value is fixed once at build from the server-config control, the exclusion
 * rules, the required flag and the default function, all matched against the single mode held
 * here. For overridable features the returned supplier checks the request override controller on
 * each call, but only when the mode matches an include rule. Config features also load a config
 * object by type and combine a config predicate into the enabled value.
 */
package com.torronix.ratpack.feature;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import ratpack.util.Types;

@Singleton
public final class Features {

    /**
     * Loads the config object for a ConfigFeature by class; the injected constructor backs it with
     * the injector.
     */
    private final ConfigProvider configSupplier;
    /**
     * Resolved inside the supplier on each evaluation rather than at build, so a request-scoped
     * binding is looked up when the feature is queried.
     */
    private final Provider<? extends OverrideController> overrideControllerProvider;
    /**
     * Server-wide control, read once per spec when the spec is constructed.
     */
    private final OverrideController featureController;
    /**
     * The mode every include and exclude rule and every mode function is applied to.
     */
    public final ApplicationMode mode;

    @Inject
    Features(Injector injector, ConfigSource configSource, Provider<RequestOverrideController> requestOverrideControllerProvider, ApplicationMode mode) {
        this(
            injector::getInstance,
            mode,
            requestOverrideControllerProvider,
            type -> {
                JsonNode node = configSource.rootConfig(type);
                // asText with a default yields "DEFAULTED" when the path is missing or null;
                // upper-casing lets "enabled" map to ENABLED, while any other text, such as "on",
                // makes valueOf throw IllegalArgumentException.
                String value = node.asText(FeatureControl.DEFAULTED.name()).toUpperCase();
                return FeatureControl.valueOf(value);
            }
        );
    }

    /**
     * Lets tests pass the config provider and both controllers directly instead of deriving them
     * from the injector and config.
     */
    @VisibleForTesting
    Features(ConfigProvider configSupplier, ApplicationMode mode, Provider<RequestOverrideController> overrideControllerProvider, OverrideController featureController) {
        this.configSupplier = configSupplier;
        this.overrideControllerProvider = overrideControllerProvider;
        this.featureController = featureController;
        this.mode = mode;
    }

    /**
     * The config object is loaded in the spec constructor, before the action runs, so predicates
     * set in the action see it.
     */
    public <C, T extends ConfigFeature<C>> T create(Class<T> type, Consumer<? super ConfigFeatureBuilder<C>> action) {
        Class<C> configType = resolveConfigType(type);

        final ConfigFeatureSpec<C, T> spec = new ConfigFeatureSpec<>(type, configType);
        action.accept(spec);
        return spec.buildWithConfig();
    }

    public <T extends Feature> T createFeature(Class<T> type, Consumer<? super FeatureBuilder> action) {
        // ConfigFeature types need a config object and the config-aware handler, so they must go
        // through create.
        if (ConfigFeature.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " implements ConfigurableFeature. Use FeatureBuilder.ofConf() method instead.");
        }
        final FeatureSpec<T> spec = new FeatureSpec<>(type);
        action.accept(spec);
        return spec.build();
    }

    private static <C, T extends ConfigFeature<C>> Class<C> resolveConfigType(Class<T> type) {
        // Resolves ConfigFeature's type variable as seen from the given type: for an interface
        // extending ConfigFeature<MyConf>, this yields MyConf.class.
        return Types.cast(TypeToken.of(type).resolveType(ConfigFeature.class.getTypeParameters()[0]).getRawType());
    }

    interface ConfigProvider {
        <C> C get(Class<C> type);
    }

    /**
     * A null env or audience acts as a wildcard; implementing the Guava Predicate lets rule sets
     * go straight to Predicates.or. Without equals or hashCode, the rule sets hold repeated rules
     * as separate entries, which leaves the or result unchanged.
     */
    private final static class ModeMatcher implements com.google.common.base.Predicate<ApplicationMode> {
        private final AppEnvironment env;
        private final Visibility audience;

        static ModeMatcher ofEnv(AppEnvironment env) {
            return new ModeMatcher(env, null);
        }

        static ModeMatcher ofAudience(Visibility audience) {
            return new ModeMatcher(null, audience);
        }

        static ModeMatcher ofEnvAndAudience(AppEnvironment env, Visibility audience) {
            return new ModeMatcher(env, audience);
        }

        private ModeMatcher(AppEnvironment env, Visibility audience) {
            this.env = env;
            this.audience = audience;
        }

        public boolean matches(ApplicationMode mode) {
            // Example: ofEnv(E) matches mode (E, any audience); ofEnvAndAudience(E, A) matches
            // only (E, A).
            return (env == null || env == mode.env) && (audience == null || audience == mode.audience);
        }

        @Override
        public boolean apply(ApplicationMode mode) {
            return matches(mode);
        }
    }

    /**
     * Inner, non-static class, so it reads mode and both controllers from the enclosing Features.
     */
    private class FeatureSpec<T extends Feature> implements FeatureBuilder {

        protected final Class<T> featureType;
        protected final FeatureControl control;
        private final Set<ModeMatcher> includeRules = new HashSet<>();
        private final Set<ModeMatcher> excludeRules = new HashSet<>();

        /**
         * Without withDefault, a feature that is DEFAULTED, not excluded and not required is
         * enabled.
         */
        private Function<? super ApplicationMode, Boolean> defaultEnabled = m -> true;
        private boolean required;
        /**
         * Fixed at the moment requestOverridableWhen is called, not at build.
         */
        protected boolean overridable;
        protected boolean exposedToUi;

        private FeatureSpec(Class<T> type) {
            featureType = type;
            control = featureController.control(featureType);
        }

        @Override
        public FeatureBuilder withDefault(Function<? super ApplicationMode, Boolean> defaultEnabled) {
            this.defaultEnabled = defaultEnabled;
            return this;
        }

        @Override
        public FeatureBuilder required() {
            required = true;
            return this;
        }

        /**
         * Append an additional context for the feature to be enabled.
         */
        @Override
        public FeatureBuilder enabledFor(AppEnvironment env, Visibility audience) {
            includeRules.add(ModeMatcher.ofEnvAndAudience(env, audience));
            return this;
        }

        /**
         * Append context for the feature to be enabled.
         */
        @Override
        public FeatureBuilder enabledForEnvs(AppEnvironment... envs) {
            for (AppEnvironment env : envs) {
                includeRules.add(ModeMatcher.ofEnv(env));
            }
            return this;
        }
        
        /**
         * Append additional context for the feature to be enabled.
         */
        @Override
        public FeatureBuilder enabledForAudiences(Visibility... audiences) {
            for (Visibility audience : audiences) {
                includeRules.add(ModeMatcher.ofAudience(audience));
            }
            return this;
        }

        /**
         * Add exclusion rule to the feature so it will be disabled even if other include rules match.
         */
        @Override
        public FeatureBuilder disabledFor(AppEnvironment env, Visibility audience) {
            excludeRules.add(ModeMatcher.ofEnvAndAudience(env, audience));
            return this;
        }

        /**
         * Add exclusion rule to the feature so it will be disabled event if other enabledFor rules match.
         */
        @Override
        public FeatureBuilder disabledForEnv(AppEnvironment env) {
            excludeRules.add(ModeMatcher.ofEnv(env));
            return this;
        }

        /**
         * Add exclusion rule to the feature, so it will be disabled even if other enabledFor rules match.
         */
        @Override
        public FeatureBuilder disabledForAudience(Visibility audience) {
            excludeRules.add(ModeMatcher.ofAudience(audience));
            return this;
        }

        /**
         * Makes the feature overridable per request when the function returns true for the current mode.
         */
        @Override
        public FeatureBuilder requestOverridableWhen(Function<? super ApplicationMode, Boolean> function) {
            // The function is applied to the mode at once; a later call replaces the earlier
            // result.
            overridable = function.apply(mode);
            return this;
        }

        @Override
        public FeatureBuilder exposeToUi() {
            // This only sets the exposedToUi flag handed to the invocation handler.
            exposedToUi = true;
            return this;
        }

        /**
         * Precedence: exclusion and config DISABLED win over everything, including config ENABLED;
         * then config ENABLED; then required in a non-unstable mode gives false; otherwise the
         * default function decides. Include rules play no part here. Example: DEFAULTED, required,
         * stable mode gives false.
         */
        protected boolean isEnabled() {
            if (isExcluded() || control == FeatureControl.DISABLED) {
                return false;
            } else if (control == FeatureControl.ENABLED) {
                return true;
            } else {
                if ((required && !mode.unstable)) {
                    return false;
                } else {
                    return defaultEnabled.apply(mode);
                }
            }
        }

        protected boolean isIncluded() {
            // Predicates.or over an empty set is false, so a feature with no include rules is
            // never included and never takes a request override.
            return !isExcluded() && Predicates.or(includeRules).apply(mode);
        }

        protected Supplier<Boolean> enabledSupplier() {
            // Computed once at build; later changes to config or rules do not reach the returned
            // supplier.
            boolean value = isEnabled();
            if (!value) {
                // Throws if a disabled feature is required but neither included nor excluded, so
                // building fails.
                checkRequiredIsCovered();
            }
            if (overridable) {
                return () -> {
                    // Fetched on every call, before the include check.
                    OverrideController overrideController = overrideControllerProvider.get();
                    if (!isIncluded()) {
                        // When the mode is outside the include rules, the request cannot change
                        // the result.
                        return value;
                    } else {
                        FeatureControl control = overrideController.control(featureType);
                        // DEFAULTED keeps the build-time value; otherwise ENABLED gives true and
                        // DISABLED gives false.
                        if (control == FeatureControl.DEFAULTED) {
                            return value;
                        } else {
                            return control == FeatureControl.ENABLED;
                        }
                    }
                };
            } else {
                return () -> value;
            }
        }

        private void checkRequiredIsCovered() {
            // Example: required, stable mode, only enabledFor(E, A) while the mode is (F, A): no
            // rule matches, so building throws; adding disabledForEnv(F) makes it pass with the
            // feature off.
            if (required && !isIncluded() && !isExcluded()) {
                throw new IllegalStateException("Feature " + featureType.getName() + " is required for env " + mode.env + " and audience " + mode.audience);
            }
        }

        private boolean isExcluded() {
            return Predicates.or(excludeRules).apply(mode);
        }

        private T build() {
            // enabledSupplier may throw, so build fails before any proxy exists.
            return newProxy(new Feature.FeatureInvocationHandler(featureType, isIncluded(), overridable, exposedToUi, enabledSupplier()));
        }

        protected T newProxy(InvocationHandler handler) {
            // Proxy.newProxyInstance rejects a featureType that is not an interface with
            // IllegalArgumentException; the context class loader must be able to see that type.
            return Types.cast(Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{featureType}, handler));
        }
    }

    /**
     * Adds a config object and a mode-and-config predicate to FeatureSpec; each builder method is
     * overridden only to return ConfigFeatureBuilder so call chains keep the config methods.
     */
    private final class ConfigFeatureSpec<C, T extends ConfigFeature<C>> extends FeatureSpec<T> implements ConfigFeatureBuilder<C> {
        private final C config;
        /**
         * Default accepts every mode and config, so without whenConfig or whenMatching the enabled
         * result matches FeatureSpec's.
         */
        private BiFunction<? super ApplicationMode, ? super C, Boolean> predicate = (mode, config) -> true;


        private ConfigFeatureSpec(Class<T> type, Class<C> configType) {
            super(type);
            this.config = configSupplier.get(configType);
        }

        @Override
        public ConfigFeatureBuilder<C> whenConfig(Predicate<? super C> predicate) {
            // Wraps the config-only test into a mode-ignoring predicate; like whenMatching, it
            // replaces any earlier predicate.
            return whenMatching((mode, config) -> predicate.test(config));
        }

        @Override
        public ConfigFeatureBuilder<C> whenMatching(BiFunction<? super ApplicationMode, ? super C, Boolean> predicate) {
            this.predicate = predicate;
            return this;
        }

        @Override
        public ConfigFeatureBuilder<C> withDefault(Function<? super ApplicationMode, Boolean> defaultEnabled) {
            super.withDefault(defaultEnabled);
            return this;
        }

        @Override
        public ConfigFeatureBuilder<C> required() {
            super.required();
            return this;
        }

        /**
         * Append additional context for the feature to be enabled.
         */
        @Override
        public ConfigFeatureBuilder<C> enabledFor(AppEnvironment env, Visibility audience) {
            super.enabledFor(env, audience);
            return this;
        }

        /**
         * Append additional context for the feature to be enabled.
         */
        @Override
        public ConfigFeatureBuilder<C> enabledForEnvs(AppEnvironment... env) {
            super.enabledForEnvs(env);
            return this;
        }
        
        /**
         * Append additional context for the feature to be enabled.
         */
        @Override
        public ConfigFeatureBuilder<C> enabledForAudiences(Visibility... audiences) {
            super.enabledForAudiences(audiences);
            return this;
        }

        /**
         * Add exclusion rule to the feature so it will be disabled even if other includes rules match.
         */
        @Override
        public ConfigFeatureBuilder<C> disabledFor(AppEnvironment env, Visibility audience) {
            super.disabledFor(env, audience);
            return this;
        }

        /**
         * Add exclusion rule to the feature so it will be disabled even if other enabledFor rules match.
         */
        @Override
        public ConfigFeatureBuilder<C> disabledForEnv(AppEnvironment env) {
            super.disabledForEnv(env);
            return this;
        }

        /**
         * Add exclusion rule to the feature so it will be disabled even if other enabledFor rules match.
         */
        @Override
        public ConfigFeatureBuilder<C> disabledForAudience(Visibility audience) {
            super.disabledForAudience(audience);
            return this;
        }

        /**
         * Makes the feature overridable per request when the function returns true for the current mode.
         */
        @Override
        public ConfigFeatureBuilder<C> requestOverridableWhen(Function<? super ApplicationMode, Boolean> overridable) {
            super.requestOverridableWhen(overridable);
            return this;
        }

        @Override
        public ConfigFeatureBuilder<C> whenContext(Function<? super ApplicationMode, Boolean> contextFunction) {
            // whenContext and the methods below are aliases onto the FeatureBuilder methods, such
            // as any for required and includeFor for enabledFor.
            return withDefault(contextFunction);
        }

        @Override
        public ConfigFeatureBuilder<C> any() {
            return required();
        }

        @Override
        public ConfigFeatureBuilder<C> includeFor(AppEnvironment env, Visibility audience) {
            return enabledFor(env, audience);
        }

        @Override
        public ConfigFeatureBuilder<C> includeEnvironments(AppEnvironment... envs) {
            return enabledForEnvs(envs);
        }

        @Override
        public ConfigFeatureBuilder<C> includeAudiences(Visibility... audiences) {
            return enabledForAudiences(audiences);
        }

        @Override
        public ConfigFeatureBuilder<C> excludeFor(AppEnvironment env, Visibility audience) {
            return disabledFor(env, audience);
        }

        @Override
        public ConfigFeatureBuilder<C> includeEnvironment(AppEnvironment env) {
            return enabledForEnvs(env);
        }

        @Override
        public ConfigFeatureBuilder<C> includeAudience(Visibility audience) {
            return enabledForAudiences(audience);
        }

        @Override
        public ConfigFeatureBuilder<C> overridableWhen(Function<? super ApplicationMode, Boolean> contextFunction) {
            return requestOverridableWhen(contextFunction);
        }

        @Override
        protected boolean isEnabled() {
            // The predicate runs only if the base rules already enable the feature; when it
            // returns false, enabledSupplier sees false and runs the required-coverage check.
            return super.isEnabled() && predicate.apply(mode, config);
        }

        private T buildWithConfig() {
            // Same inputs as build, plus the loaded config for the handler.
            return newProxy(new ConfigFeature.ConfigFeatureHandler(featureType, config, isIncluded(), overridable, exposedToUi, enabledSupplier()));
        }

    }
}
