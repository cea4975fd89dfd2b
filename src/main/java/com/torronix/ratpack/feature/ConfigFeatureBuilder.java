package com.torronix.ratpack.feature;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;
import com.torronix.ratpack.appmeta.appmeta.Visibility;

/**
 * The spec handed to {@link ConfigFeature#register}. Every method returns the builder itself, so
 * calls chain without losing the config type.
 */
public interface ConfigFeatureBuilder<C> extends FeatureSpec<C> {

    @Override
    ConfigFeatureBuilder<C> whenConfig(Predicate<? super C> predicate);

    @Override
    ConfigFeatureBuilder<C> whenMatching(BiFunction<? super ApplicationMode, ? super C, Boolean> matcher);

    @Override
    ConfigFeatureBuilder<C> withDefault(Function<? super ApplicationMode, Boolean> defaultEnabled);

    @Override
    ConfigFeatureBuilder<C> required();

    @Override
    ConfigFeatureBuilder<C> enabledFor(AppEnvironment env, Visibility audience);

    @Override
    ConfigFeatureBuilder<C> enabledForEnvs(AppEnvironment... envs);

    @Override
    ConfigFeatureBuilder<C> enabledForAudiences(Visibility... audiences);

    @Override
    ConfigFeatureBuilder<C> disabledFor(AppEnvironment env, Visibility audience);

    @Override
    ConfigFeatureBuilder<C> disabledForEnv(AppEnvironment env);

    @Override
    ConfigFeatureBuilder<C> disabledForAudience(Visibility audience);

    @Override
    ConfigFeatureBuilder<C> disabledWhen(Function<? super ApplicationMode, Boolean> excluded);
}
