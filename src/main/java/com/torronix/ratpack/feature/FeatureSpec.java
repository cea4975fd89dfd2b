/*
 * Builder for features whose enablement can depend on their configuration as well as on
 * application mode, environment and audience. It extends FeatureBuilder, and its default methods
 * forward each FeatureBuilder call to the matching spec method. Either set of names can then be
 * used, and they reach the same rules. ConfigFeature.register hands an instance to the caller's
 * spec consumer.
 */
package com.torronix.ratpack.feature;

import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;
import com.torronix.ratpack.appmeta.appmeta.Visibility;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public interface FeatureSpec<C> extends FeatureBuilder {

    /**
     * The predicate receives the feature's config object. EmailModule uses it to require a
     * non-empty API key.
     */
    FeatureSpec<C> whenConfig(Predicate<? super C> predicate);

    /**
     * Decides from the mode and the config together, unlike whenContext, which sees only the mode.
     */
    FeatureSpec<C> whenMatching(BiFunction<? super ApplicationMode, ? super C, Boolean> matcher);

    FeatureSpec<C> whenContext(Function<? super ApplicationMode, Boolean> contextFunction);

    FeatureSpec<C> any();

    FeatureSpec<C> includeFor(AppEnvironment env, Visibility audience);

    FeatureSpec<C> includeEnvironments(AppEnvironment... env);

    FeatureSpec<C> includeAudiences(Visibility... audience);

    /**
     * Passes every AppEnvironment constant, so constants added later are covered too.
     */
    default FeatureSpec<C> forAllEnvironments() {
        return includeEnvironments(AppEnvironment.values());
    }

    FeatureSpec<C> excludeFor(AppEnvironment env, Visibility audience);

    FeatureSpec<C> includeEnvironment(AppEnvironment env);

    FeatureSpec<C> includeAudience(Visibility audience);

    FeatureSpec<C> overridableWhen(Function<? super ApplicationMode, Boolean> contextFunction);

    @Override
    default FeatureBuilder requestOverridableWhen(Function<? super ApplicationMode, Boolean> contextFunction) {
        return overridableWhen(contextFunction);
    }

    @Override
    default FeatureBuilder disabledForAudience(Visibility audience) {
        // Audience-only exclusion, forwarded with null for the environment half.
        return excludeFor(null, audience);
    }

    @Override
    default FeatureBuilder disabledForEnv(AppEnvironment env) {
        // Environment-only exclusion, forwarded with null for the audience half.
        return excludeFor(env, null);
    }

    @Override
    default FeatureBuilder disabledFor(AppEnvironment env, Visibility audience) {
        return excludeFor(env, audience);
    }

    @Override
    default FeatureBuilder enabledForAllEnvs() {
        return forAllEnvironments();
    }

    @Override
    default FeatureBuilder enabledForAudiences(Visibility[] audiences) {
        return includeAudiences(audiences);
    }

    @Override
    default FeatureBuilder enabledForEnvs(AppEnvironment[] envs) {
        return includeEnvironments(envs);
    }

    @Override
    default FeatureBuilder enabledFor(AppEnvironment env, Visibility audience) {
        return includeFor(env, audience);
    }

    @Override
    default FeatureBuilder required() {
        // required maps onto any().
        return any();
    }

    @Override
    default FeatureBuilder withDefault(Function<? super ApplicationMode, Boolean> contextFunction) {
        // withDefault maps onto whenContext, so the mode function is what sets the feature's
        // state.
        return whenContext(contextFunction);
    }

}
