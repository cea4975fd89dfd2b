package com.torronix.ratpack.usertracking.segment;

import static com.torronix.ratpack.encoding.Encoders.toJson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.template.RockerContent2;

import java.io.IOException;
import java.util.Map;

import ratpack.api.Nullable;

/**
 * The analytics.js snippet for the configured write key. It loads the library and records a page
 * view; with an event it also tracks that event with the given props.
 */
@Singleton
final class DefaultSegmentSnippetProvider implements SegmentSnippetProvider {

    private final ObjectMapper objectMapper;
    /**
     * Everything up to and including the page call; built once.
     */
    private final String head;

    @Inject
    DefaultSegmentSnippetProvider(SegmentFeature.SegmentConfig config, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Calls made before analytics.js has loaded are queued by the stub and replayed by the
        // library.
        this.head = "<script type=\"text/javascript\">\n" +
            "!function(){var analytics=window.analytics=window.analytics||[];if(!analytics.initialize)if(analytics.invoked)" +
            "window.console&&console.error&&console.error(\"Segment snippet included twice.\");else{analytics.invoked=!0;" +
            "analytics.methods=[\"trackSubmit\",\"trackClick\",\"trackLink\",\"trackForm\",\"pageview\",\"identify\",\"reset\"," +
            "\"group\",\"track\",\"ready\",\"alias\",\"debug\",\"page\",\"once\",\"off\",\"on\"];" +
            "analytics.factory=function(t){return function(){var e=Array.prototype.slice.call(arguments);e.unshift(t);" +
            "analytics.push(e);return analytics}};for(var t=0;t<analytics.methods.length;t++){var e=analytics.methods[t];" +
            "analytics[e]=analytics.factory(e)}analytics.load=function(t){var e=document.createElement(\"script\");" +
            "e.type=\"text/javascript\";e.async=!0;e.src=\"https://cdn.segment.com/analytics.js/v1/\"+t+\"/analytics.min.js\";" +
            "var n=document.getElementsByTagName(\"script\")[0];n.parentNode.insertBefore(e,n)};" +
            "analytics.SNIPPET_VERSION=\"4.0.0\";\n" +
            "analytics.load(" + toJson(config.writeKey) + ");\n" +
            "analytics.page();\n" +
            "}}();\n";
    }

    @Override
    public RockerContent2 snippet(@Nullable TrackEvent segmentEvent, Map<String, ?> props) throws IOException {
        StringBuilder snippet = new StringBuilder(head);
        // With no event, only the page view is recorded.
        if (segmentEvent != null) {
            snippet.append("analytics.track(").append(toJson(segmentEvent.getName())).append(", ")
                .append(objectMapper.writeValueAsString(props)).append(");\n");
        }
        snippet.append("</script>");
        return RockerContent2.fromString(snippet.toString());
    }

}
