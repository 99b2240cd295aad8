/*
 * Serves the locations table through AbstractProvider. getContentUri builds the code 1 URI of a
 * gathering's locations, for example gathering 5 gives ".../gatherings/5/locations". Appending a
 * row id gives the code 2 form.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class LocationProvider extends AbstractProvider {
    public static String AUTHORITY = "com.ibm.gd.cloudfaststart2018.LocationProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only a numeric segment, so other ids fall through to NO_MATCH and filter
        // throws.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/locations", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/locations/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/locations");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "locations";
    }
}
