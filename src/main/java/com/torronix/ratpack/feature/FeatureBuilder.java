package com.torronix.ratpack.feature;

import java.util.function.Function;

import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;
import com.torronix.ratpack.appmeta.appmeta.Visibility;

public interface FeatureBuilder {

    /**
     * Used only when configuration leaves the feature DEFAULTED and it is not excluded.
     */
    FeatureBuilder withDefault(Function<? super ApplicationMode, Boolean> defaultEnabled);

    /**
     * Keeps the feature off by default in modes that are not unstable. Building then fails if the
     * feature is disabled and no rule covers the mode.
     */
    FeatureBuilder required();

    /**
     * Appends additional context for the feature to be enabled.
     *
     * @param env      environment where the feature enabled
     * @param audience audience for which the feature enabled
     */
    FeatureBuilder enabledFor(AppEnvironment env, Visibility audience);

    /**
     * Add one or several environments in which the feature is enabled.
     */
    FeatureBuilder enabledForEnvs(AppEnvironment... envs);

    /**
     * Add one or several audiences for which the feature is enabled.
     */
    FeatureBuilder enabledForAudiences(Visibility... audiences);

    /**
     * Add all environments in which the feature is enabled.
     */
    default FeatureBuilder enabledForAllEnvs() {
        // Adds one env-only rule per environment, so every mode is included unless an exclusion
        // rule matches.
        return enabledForEnvs(AppEnvironment.values());
    }

    /**
     * Add exclusion rule to the feature so it will be disabled even if other includes rules match.
     */
    FeatureBuilder disabledFor(AppEnvironment env, Visibility audience);

    /**
     * Add exclusion rule to the feature so it will be disabled event if other enabledFor rules match.
     */
    FeatureBuilder disabledForEnv(AppEnvironment env);

    /**
     * Add exclusion rule to the feature so it will be disabled even if other enabledFor rules match.
     */
    FeatureBuilder disabledForAudience(Visibility audience);

    /**
     * Makes the feature overridable per request when the function returns true for the current mode.
     */
    FeatureBuilder requestOverridableWhen(Function<? super ApplicationMode, Boolean> overridable);

    /**
     * Marks the feature as exposed to the UI ({@link Feature#isExposeToUi()}).
     */
    FeatureBuilder exposeToUi();

}
