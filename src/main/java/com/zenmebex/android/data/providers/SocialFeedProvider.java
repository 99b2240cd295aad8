/*
 * Serves the social_feed_items table through AbstractProvider. FetchResource inserts into it and
 * SocialFeedListFragment reads from it, both through getContentUri. For gathering 5 that URI is
 * ".../gatherings/5/social_feed_items".
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class SocialFeedProvider extends AbstractProvider {
    public static String AUTHORITY = "com.ibm.gd.cloudfaststart2018.SocialFeedProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only a numeric segment, so other ids fall through to NO_MATCH and filter
        // throws.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/social_feed_items", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/social_feed_items/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/social_feed_items");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "social_feed_items";
    }
}
