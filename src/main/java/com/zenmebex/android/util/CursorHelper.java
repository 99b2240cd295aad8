/*
 * Wraps a cursor so values are read by column name. Each getter resolves the column index on every
 * call and throws IllegalArgumentException for an unknown column. It reads whichever row the
 * cursor is on now.
 */
package com.zenmebex.android.util;

import android.database.Cursor;

import org.osmdroid.util.GeoPoint;

/**
 * Reads the current row of a cursor by column name.
 */
public class CursorHelper {
    final Cursor cursor;

    public CursorHelper(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public double getDouble(String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    /** NULL and 0 are false. */
    public boolean getBoolean(String column) {
        return getInt(column) != 0;
    }

    /** A point stored as "latitude,longitude". */
    public GeoPoint getGeoPoint(String column) {
        // "52.5, 13.4" splits into two parts, which are trimmed and parsed. A value without a
        // comma fails with an index error, and non-numbers fail with NumberFormatException.
        String[] parts = getString(column).split(",");
        return new GeoPoint(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }
}
