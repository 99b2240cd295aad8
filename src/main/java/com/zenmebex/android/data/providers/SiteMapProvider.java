/*
 * Content provider for site maps scoped by gathering. Static helpers build the URIs, and the
 * matcher gives code 1 for a gathering's list and code 2 for a single map. Both the matcher and
 * the table name are exposed to the base class through the overrides below.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class SiteMapProvider extends AbstractProvider {
    public static String AUTHORITY = "com.ibm.gd.cloudfaststart2018.SiteMapProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/site_maps", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/site_maps/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/site_maps");
    }

    public static Uri getContentUri(long gatheringId, long id) {
        // For gathering 7 and id 3 this yields a URI ending in gatherings/7/site_maps/3, which
        // matches code 2.
        return ContentUris.withAppendedId(getContentUri(gatheringId), id);

    }


    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "site_maps";
    }
}
