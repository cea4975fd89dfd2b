/*
 * Builds the Internal Info route tree under the configured prefix. The open routes serve the build
 * stamp, the request headers and every registered InternalInfoRoute. When the auth handler has a
 * delegate, a secure sub-prefix adds server config, features, metrics and every
 * SensitiveInfoProvider's routes. The tree is built once when execute runs, so the feature's
 * enabled flag and the auth handler's availability are read at that point. Config output uses a
 * copy of the injected ObjectMapper that sorts properties and map keys, while features are sorted
 * by key explicitly and written with the unsorted mapper.
 */
package com.torronix.ratpack.internalinfo;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.feature.ConfigFeature;
import com.torronix.ratpack.feature.Feature;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ratpack.config.ConfigObject;
import ratpack.func.Action;
import ratpack.handling.Chain;
import ratpack.handling.Context;
import ratpack.jackson.Jackson;
import ratpack.server.ServerConfig;

/**
 * Route dispatcher for Internal Info.
 * <p>
 * Registers two types of routes: secure and non-secure. The latter do not expose sensitive information about the
 * internal state of the service, such as config, metrics, features, etc.
 */
@Singleton
public final class InternalInfoHandlers implements Action<Chain> {

    private final ServerConfig serverConfig;
    private final InternalInfoFeature feature;
    private final SensitiveInfoAuthHandler sensitiveInfoAuthHandler;
    private final ObjectMapper jsonMapper;
    /**
     * sortedJsonWriter is used for config output and jsonWriter for features, whose lists are
     * already in key order.
     */
    private final ObjectWriter sortedJsonWriter;
    private final ObjectWriter jsonWriter;
    private final Set<Feature> features;
    private final Set<InternalInfoRoute> nonSensitiveProviders;
    private final Set<SensitiveInfoProvider> sensitiveProviders;

    @Inject
    public InternalInfoHandlers(
        ServerConfig serverConfig,
        InternalInfoFeature internalInfoFeature,
        ObjectMapper objectMapper,
        SensitiveInfoAuthHandler sensitiveInfoAuthHandler,
        Set<Feature> features,
        Set<InternalInfoRoute> nonSensitiveProviders,
        Set<SensitiveInfoProvider> sensitiveProviders
    ) {
        this.serverConfig = serverConfig;
        this.feature = internalInfoFeature;
        // Copied so the sorting settings do not change the injected ObjectMapper that other code
        // uses.
        this.jsonMapper = objectMapper.copy()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        this.sensitiveInfoAuthHandler = sensitiveInfoAuthHandler;
        this.features = features;
        this.nonSensitiveProviders = nonSensitiveProviders;
        this.sensitiveProviders = sensitiveProviders;
        this.sortedJsonWriter = jsonMapper.writer(new DefaultPrettyPrinter());
        this.jsonWriter = objectMapper.writer(new DefaultPrettyPrinter());
    }

    @Override
    public void execute(Chain chain) throws Exception {
        registerRoutes(chain);
    }

    public void registerRoutes(Chain chain) throws Exception {
        chain
            .prefix(feature.conf().path, prefixChain -> {
                // Evaluated while the chain is built; when the feature is disabled, every path
                // under the prefix answers 404.
                if (!feature.isEnabled()) {
                    prefixChain.notFound();
                } else {
                    prefixChain
                        .get("version", ctx -> ctx.render(ctx.file("buildStamp.json")))
                        .get("headers", ctx -> ctx.render(Jackson.json(ctx.getRequest().getHeaders().asMultiValueMap())));

                    // Provider routes are registered after version and headers and before the
                    // closing notFound, so they are reachable but cannot shadow the two routes
                    // above.
                    for (InternalInfoRoute provider : nonSensitiveProviders) {
                        provider.execute(prefixChain);
                    }

                    // Skipped when the auth handler has no delegate, so the secure routes are
                    // simply absent rather than failing on each request.
                    prefixChain.when(sensitiveInfoAuthHandler.isAvailable(), secureChain -> {
                        secureChain.prefix("secure", secured -> {
                            // all puts the auth handler first for every request under secure, so
                            // each route after it is reached only when that handler lets the
                            // request through.
                            secured.all(sensitiveInfoAuthHandler)
                                .get("config", this::renderConfig)
                                .get("features", this::renderFeatures)
                                .get("metrics/:filter?", ctx -> {
                                    MetricRegistry metricRegistry = ctx.get(MetricRegistry.class);
                                    // Optional comma-separated filter: metrics/jvm,http keeps
                                    // metrics whose names contain jvm or http, and the TreeMap
                                    // then orders the result by name.
                                    String token = ctx.getAllPathTokens().get("filter");
                                    TreeMap<String, Metric> tree = new TreeMap<>(Maps.filterKeys(metricRegistry.getMetrics(), metricNameFilter(token)));
                                    ctx.render(Jackson.json(tree, ctx.get(ObjectMapper.class).writer(new DefaultPrettyPrinter())));
                                });

                            for (SensitiveInfoProvider sensitiveProvider : sensitiveProviders) {
                                sensitiveProvider.execute(secured);
                            }

                            // Closes the secure prefix so that unmatched secure paths get 404
                            // instead of falling through to later handlers.
                            secured.notFound();
                        });
                    });

                    // Likewise ends the outer prefix with 404 for any path no earlier handler
                    // matched.
                    prefixChain.notFound();
                }
            });
    }

    /**
     * With no token every metric matches; otherwise a name matches if it contains any
     * comma-separated part as a substring.
     */
    private static Predicate<String> metricNameFilter(String filterToken) {
        if (filterToken == null) {
            return Predicates.alwaysTrue();
        } else {
            String[] filters = filterToken.split(",");
            return name -> {
                for (String filter : filters) {
                    if (name.contains(filter)) {
                        return true;
                    }
                }

                return false;
            };
        }
    }

    private void renderConfig(Context ctx) {
        // A deep copy, so adding @binding nodes never alters the server's own config tree.
        ObjectNode rootNode = serverConfig.getRootNode().deepCopy();

        for (ConfigObject<?> configObject : serverConfig.getRequiredConfig()) {
            // Each config object's path is read as a JSON pointer (for example, /server selects
            // the server object); a node that is missing or not an object is left without a
            // binding.
            JsonPointer pointer = JsonPointer.compile(configObject.getPath());
            JsonNode obj = rootNode.at(pointer);

            if (obj instanceof ObjectNode) {
                // Attaches the bound object's serialized form plus its class name under @binding,
                // so the output shows both the raw config and the value actually bound.
                ObjectNode node = jsonMapper.convertValue(configObject.getObject(), ObjectNode.class);
                node.put("@type", configObject.getObject().getClass().getName());
                ((ObjectNode) obj).set("@binding", node);
            }
        }

        // Converting to a Map lets the sorting mapper order every key, including those from the
        // raw tree.
        ctx.render(Jackson.json(jsonMapper.convertValue(rootNode, Map.class), sortedJsonWriter));
    }

    private void renderFeatures(Context ctx) {
        // Config features are wrapped as ConfigurableFeatureJson and the rest as FeatureJson; the
        // whole list is sorted by key before grouping.
        List<? extends FeatureJson> sortedFeatures = FluentIterable.from(features)
            .transform(item -> item instanceof ConfigFeature
                ? new ConfigurableFeatureJson((ConfigFeature<?>) item)
                : new FeatureJson(item))
            .toSortedList(Comparator.comparing(item -> item.key));

        // Multimaps.index keeps the sorted order inside each group, and get on an absent group
        // returns an empty list, so both JSON keys are always present.
        ListMultimap<Class<?>, ? extends FeatureJson> byType = Multimaps.index(sortedFeatures, item -> item instanceof ConfigurableFeatureJson ? ConfigurableFeatureJson.class : FeatureJson.class);

        ctx.render(Jackson.json(ImmutableMap.of(
            "features", byType.get(FeatureJson.class),
            "configurableFeatures", byType.get(ConfigurableFeatureJson.class)
        ), jsonWriter));
    }

    /**
     * Extends the plain feature fields with the configuration class and the configuration current
     * at render time.
     */
    @Internal
    private static final class ConfigurableFeatureJson extends FeatureJson {
        public final Class<?> confClass;
        public final Object conf;

        private ConfigurableFeatureJson(ConfigFeature<?> feature) {
            super(feature);
            // Resolves ConfigFeature's type parameter against the feature's runtime class; an
            // InternalInfoFeature implementation, for example, yields InternalInfoFeature.Config.
            this.confClass = TypeToken.of(feature.getClass()).resolveType(ConfigFeature.class.getTypeParameters()[0]).getRawType();
            this.conf = feature.conf();
        }
    }

    /**
     * Captures a feature's flags at render time; the public fields are what Jackson serializes.
     */
    @Internal
    private static class FeatureJson {
        public final Class<? extends Feature> featureClass;
        public final String key;
        public final boolean enabled;
        public final boolean optional;
        public final boolean requestOverridable;
        public final boolean exposeToUi;

        private FeatureJson(Feature feature) {
            this.featureClass = feature.featureClass();
            this.key = feature.key();
            this.enabled = feature.isEnabled();
            this.optional = feature.isOptional();
            this.requestOverridable = feature.isRequestOverridable();
            this.exposeToUi = feature.isExposeToUi();
        }
    }
}
