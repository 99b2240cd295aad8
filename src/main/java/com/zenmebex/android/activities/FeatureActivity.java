/*
 * Base for feature screens. A subclass passes its feature type, which selects the active
 * gathering's feature and also names the screen and the path sent to UserTracker. When
 * tracksOwnView is false, onStart reports a page view on each start. Otherwise the subclass calls
 * trackView itself.
 */
package com.zenmebex.android.activities;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.UserTracker;

/**
 * A screen of one of the gathering's features. Screens that do not track their own page view have
 * it reported here when they start.
 */
public class FeatureActivity extends Activity {
    final String featureType;
    private final boolean tracksOwnView;
    private int lastLoaderId;

    public FeatureActivity(String featureType, boolean tracksOwnView) {
        this.featureType = featureType;
        this.tracksOwnView = tracksOwnView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!tracksOwnView) {
            trackView();
        }
    }

    public Feature getFeature() {
        return getActiveGathering().getFeature(featureType);
    }

    public GatheringConfiguration getGatheringConfiguration() {
        return getActiveGathering().getConfiguration();
    }

    public GatheringDesign getGatheringDesign() {
        return getActiveGathering().getDesign();
    }

    void trackView() {
        UserTracker.pageView(getTrackingScreen(), getTrackingTitle(), getTrackingPath());
    }

    /**
     * The counter starts at 0, so the first call returns 1. Ids are unique only within this
     * activity instance.
     */
    int generateLoaderId() {
        return ++lastLoaderId;
    }

    String getTrackingScreen() {
        return featureType;
    }

    String getTrackingTitle() {
        return getTitle().toString();
    }

    /**
     * With gathering id 5 and type "posts", this gives "/apps/2693/gatherings/5/posts".
     */
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/%s", 2693, getActiveGathering().getId(), featureType);
    }
}
