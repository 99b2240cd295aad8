/*
 * Drives SiteMapProvider and LocationProvider through the application's ContentResolver under
 * Robolectric. It checks that rows inserted under one gathering's URI are listed and changed only
 * there, and are reached afterwards by an item URI carrying the gathering and row id. It also
 * checks that a URI the provider doesn't match makes both query and insert throw
 * IllegalArgumentException.
 */
package com.zenmebex.android.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractProviderTest {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Collects the name column of each row in cursor order, and closes the cursor before
     * returning.
     */
    List<String> names(Uri uri) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[] {"name"}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void rowsAreKeptPerGatheringAndReachedById() {
        Uri gathering = SiteMapProvider.getContentUri(7);
        ContentValues values = new ContentValues();
        values.put("name", "Elsewhere");
        // Inserting into gathering 8 first makes Hall A the second row overall, which is why its
        // item URI below ends in id 2.
        resolver.insert(SiteMapProvider.getContentUri(8), values);
        values.put("name", "Hall A");
        Uri hall = resolver.insert(gathering, values);
        assertEquals(SiteMapProvider.getContentUri(7, 2), hall);
        assertEquals(Arrays.asList("Hall A"), names(gathering));
        // Index 1 is the notification from the second insert, and it goes to the gathering's URI,
        // not to the new row's URI.
        assertEquals(gathering, shadowOf(resolver).getNotifiedUris().get(1).uri);

        values.put("name", "Hall B");
        assertEquals(1, resolver.update(hall, values, null, null));
        assertEquals(Arrays.asList("Hall B"), names(hall));
        assertEquals(1, resolver.delete(hall, "name = ?", new String[] {"Hall B"}));
        assertEquals(Collections.emptyList(), names(gathering));
        // The row of gathering 8 survives the update and delete made through gathering 7's item
        // URI.
        assertEquals(Arrays.asList("Elsewhere"), names(SiteMapProvider.getContentUri(8)));
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://" + LocationProvider.AUTHORITY + "/locations");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
    }
}
