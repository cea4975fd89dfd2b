/*
 * Produces template content for a Segment snippet from an optional event and a property map; NOOP
 * ignores both and returns empty content.
 */
package com.torronix.ratpack.usertracking.segment;

import com.torronix.ratpack.template.RockerContent2;

import java.io.IOException;
import java.util.Map;

import ratpack.api.Nullable;

public interface SegmentSnippetProvider {

    SegmentSnippetProvider NOOP = (c, s) -> RockerContent2.EMPTY;

    RockerContent2 snippet(@Nullable TrackEvent segmentEvent, Map<String, ?> props) throws IOException;

}
