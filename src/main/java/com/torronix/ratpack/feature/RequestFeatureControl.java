/*
 * Per-request lookup of a feature override from the query string. The parameter is "feature." plus
 * the feature key, for example "feature.emailSender" for EmailSenderFeature. Results are cached
 * per feature class for the life of the request.
 */
package com.torronix.ratpack.feature;

import com.google.inject.Inject;

import java.util.IdentityHashMap;
import java.util.Map;

import ratpack.guice.RequestScoped;
import ratpack.http.Request;

/**
 * Request-scoped implementation; resolves a feature's control from a request query param named after the feature key.
 */

@RequestScoped
final class RequestFeatureControl implements RequestOverrideController {

    private final Map<String, String> queryParams;
    /**
     * Identity map keyed by feature class, so each class is resolved at most once per request.
     */
    private final Map<Class<?>, FeatureControl> controls = new IdentityHashMap<>();

    @Inject
    RequestFeatureControl(Request request) {
        this.queryParams = request.getQueryParams();
    }

    @Override
    public FeatureControl control(Class<? extends Feature> feature) {
        return controls.computeIfAbsent(feature, key -> resolveControl(feature));
    }

    private FeatureControl resolveControl(Class<? extends Feature> feature) {
        String paramName = "feature." + Feature.featureKey(feature);
        String paramVal = queryParams.get(paramName);
        if (paramVal != null) {
            try {
                // Upper-cases the value and matches it against the FeatureControl constant names,
                // so matching ignores case.
                return FeatureControl.valueOf(paramVal.toUpperCase());
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        // Reached both when the parameter is absent and when its value names no constant.
        return FeatureControl.DEFAULTED;
    }

}
