/*
 * Shows a social feed for one entity. onCreate reads the feature kind and entity id from the
 * launching intent. On first creation it adds a list fragment with those values as arguments and
 * starts a social feed fetch. The same two values build the tracking screen, title and path
 * strings.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.fragments.SocialFeedListFragment;

public class SocialFeedActivity extends FeatureActivity {
    String featureKind;
    long entityId;

    public SocialFeedActivity() {
        super("posts", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Social Feed");
        setContentView(R.layout.social_feed_view);
        featureKind = getIntent().getStringExtra("feature_kind");
        // A missing extra yields 0, which the check below treats as no entity.
        entityId = getIntent().getLongExtra("entity_id", 0l);
        // This is skipped when restoring from saved state, since the fragment manager restores the
        // fragment already added and a second add would stack a duplicate.
        if ((savedInstanceState == null) && (featureKind != null) &&
                (entityId > 0)) {

            Bundle arguments = new Bundle();
            SocialFeedListFragment fragment = new SocialFeedListFragment();
            arguments.putString("feature_id", featureKind);
            arguments.putLong("entity_id", entityId);
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                .add(R.id.social_feed_list_fragment, fragment).commit();
            FetchResource fetchResource = new FetchResource(this, featureType);
            //fetch social feeds
            fetchResource.new FetchSocialFeed(entityId).execute();
        }

    }

    @Override
    String getTrackingScreen() {
        // With featureKind "sessions" and entityId 42 this gives "sessions/42/social_feed".
        return String.format("%s/%d/social_feed", featureKind, entityId);
    }

    @Override
    String getTrackingTitle() {
        return String.format("%s - %s",
                "Social Feed",
                featureKind);
    }

    @Override
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/%s/%d/social_feed",
                2693, getActiveGathering().getId(), featureKind, entityId);
    }
}
