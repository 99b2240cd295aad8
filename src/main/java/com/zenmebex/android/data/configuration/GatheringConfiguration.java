package com.zenmebex.android.data.configuration;

import java.net.URI;
import java.util.Map;

/**
 * The gathering's server resources, by name (e.g. "posts", "photos").
 */
public class GatheringConfiguration {
    private Map<String, String> resources;

    public URI getResourceUri(String name) {
        // A name absent from the map throws NullPointerException. A malformed URI throws
        // IllegalArgumentException.
        return URI.create(resources.get(name));
    }
}
