/*
 * Serves the exhibitors table through AbstractProvider. getContentUri builds the code 1 URI of a
 * gathering's exhibitors, for example gathering 5 gives ".../gatherings/5/exhibitors". Appending a
 * row id gives the code 2 form.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class ExhibitorProvider extends AbstractProvider {
    public static String AUTHORITY = "com.ibm.gd.cloudfaststart2018.ExhibitorProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only a numeric segment, so other ids fall through to NO_MATCH and filter
        // throws.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/exhibitors");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "exhibitors";
    }
}
