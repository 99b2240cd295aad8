/*
 * Base of the content providers. Each provider serves one table of the shared database and names
 * its own matcher and table. A URI is reduced by filter to one column and value, which is
 * prepended to every selection. Example: ".../gatherings/5/exhibitors" limits rows to gathering_id
 * 5, and ".../exhibitors/9" limits them to _id 9. Query registers the URI for change notices.
 * Insert, update and delete send one, so loaders on these URIs reload.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A provider of one table of the app's database. URIs of match code 1 are a gathering's rows
 * ("gatherings/#/table"), of code 2 one row by id ("gatherings/#/table/#").
 */
public abstract class AbstractProvider extends ContentProvider {
    private Database database;

    abstract UriMatcher getUriMatcher();

    abstract String getPrimaryTableName();

    @Override
    public boolean onCreate() {
        database = new Database(getContext());
        return true;
    }

    SQLiteDatabase getDatabase() {
        // The providers share one database file: they open it one at a time, so its tables are
        // made once.
        synchronized (AbstractProvider.class) {
            return database.getWritableDatabase();
        }
    }

    /** The column and its value that the URI puts on the table. */
    String[] filter(Uri uri) {
        // For code 1, the path segments are [gatherings, 5, table], so index 1 is the gathering
        // id. For code 2, the gathering segment is not checked and only _id is matched.
        switch (getUriMatcher().match(uri)) {
            case 1:
                return new String[] {"gathering_id", uri.getPathSegments().get(1)};
            case 2:
                return new String[] {"_id", uri.getLastPathSegment()};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * With selection "entity_id = ?", this gives "(gathering_id = ?) AND (entity_id = ?)". A null
     * or empty selection leaves only the filter.
     */
    static String where(String[] filter, String selection) {
        return DatabaseUtils.concatenateWhere(filter[0] + " = ?", selection);
    }

    /** The URI's argument, then those of the selection. */
    static String[] arguments(String[] filter, String[] selectionArgs) {
        // The URI's value comes first because its placeholder comes first in where(). So {"5"}
        // followed by {"7"} gives {"5","7"}.
        String[] uriArgument = {filter[1]};
        return selectionArgs == null ? uriArgument : DatabaseUtils.appendSelectionArgs(uriArgument, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Code 2 URIs name a single row and code 1 URIs a set, for example
        // "vnd.android.cursor.dir/vnd.zenmebex.exhibitors". Unknown URIs throw from filter.
        String kind = "_id".equals(filter(uri)[0]) ? "item" : "dir";
        return "vnd.android.cursor." + kind + "/vnd.zenmebex." + getPrimaryTableName();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] filter = filter(uri);
        Cursor cursor = getDatabase().query(getPrimaryTableName(), projection,
            where(filter, selection),
            arguments(filter, selectionArgs), null, null, sortOrder);
        // Ties the cursor to this URI, so notifyChange after a write makes observers such as
        // CursorLoader reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] filter = filter(uri);
        // The values are copied so the caller's ContentValues is not changed. The URI's column is
        // then written over any value of the same name.
        ContentValues row = new ContentValues(values);
        row.put(filter[0], filter[1]);
        // CONFLICT_REPLACE deletes a row with the same _id and inserts the new one in its place.
        long id = getDatabase().insertWithOnConflict(getPrimaryTableName(), null, row, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        // For a code 1 URI, this returns the row's code 2 URI, such as ".../exhibitors/9".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] filter = filter(uri);
        int count = getDatabase().update(getPrimaryTableName(), values,
            where(filter, selection),
            arguments(filter, selectionArgs));
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] filter = filter(uri);
        int count = getDatabase().delete(getPrimaryTableName(),
            where(filter, selection),
            arguments(filter, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The app's database, holding the tables the providers and their queries name.
     */
    public static class Database extends SQLiteOpenHelper {
        public Database(Context context) {
            // Version 1 of this file; onCreate runs only when the file does not yet exist.
            super(context, "gatherings.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table has gathering_id and an _id primary key, the two columns filter() can
            // produce.
            db.execSQL("CREATE TABLE site_maps (_id INTEGER PRIMARY KEY, gathering_id INTEGER, name TEXT, center TEXT,"
                + " zoom_start INTEGER, zoom_levels INTEGER, tile_url_template TEXT, map_image_hash TEXT)");
            db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY, gathering_id INTEGER, site_map_id INTEGER,"
                + " name TEXT, latitude REAL, longitude REAL)");
            db.execSQL("CREATE TABLE exhibitors (_id INTEGER PRIMARY KEY, gathering_id INTEGER, name TEXT, icon_url TEXT,"
                + " sponsor_level_name TEXT, location_id INTEGER)");
            db.execSQL("CREATE TABLE favorite_resources (_id INTEGER PRIMARY KEY, gathering_id INTEGER,"
                + " entity_id INTEGER, kind TEXT, removed_at TEXT)");
            db.execSQL("CREATE TABLE social_feed_items (_id INTEGER PRIMARY KEY, gathering_id INTEGER,"
                + " entity_id INTEGER, text TEXT, author TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
