/*
 * Holds the gathering read by Gson from the settings' "gathering" object: its id, configuration,
 * design and features keyed by type. It also lends one server Endpoint to the code that fetches
 * data for it.
 */
package com.zenmebex.android.data;

import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.configuration.GatheringDesign;

import java.util.Map;

/**
 * The gathering the app shows: its id, server resources, design and features (by type).
 */
public class Gathering {
    private long id;
    private GatheringConfiguration configuration;
    private GatheringDesign design;
    private Map<String, Feature> features;
    /**
     * transient keeps Gson from reading or writing this field, so it stays null until getEndpoint
     * first runs.
     */
    private transient Endpoint endpoint;

    public long getId() {
        return id;
    }

    public GatheringConfiguration getConfiguration() {
        return configuration;
    }

    public GatheringDesign getDesign() {
        return design;
    }

    /**
     * Returns null when no feature has this type.
     */
    public Feature getFeature(String type) {
        return features.get(type);
    }

    /**
     * synchronized so that background tasks calling at the same time get one shared Endpoint, not
     * one each.
     */
    public synchronized Endpoint getEndpoint() {
        if (endpoint == null) {
            endpoint = new Endpoint();
        }
        return endpoint;
    }
}
