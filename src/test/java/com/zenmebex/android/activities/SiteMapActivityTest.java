/*
 * Seeds a site map with pins in the app's content providers, opens SiteMapActivity on it and
 * checks the osmdroid map: tile source settings, tiles loaded from the stub server, pin icons for
 * selected and favorited places, and the footer that a tapped or preselected pin fills. siteMap()
 * must run before show(), which finds the map and its pin overlay and waits until both are ready;
 * pin, tap, icon, texts and footer then work on the fields show() set.
 */
package com.zenmebex.android.activities;

import static com.zenmebex.android.TestSupport.fetch;
import static com.zenmebex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.providers.AbstractProvider;
import com.zenmebex.android.data.providers.ExhibitorProvider;
import com.zenmebex.android.data.providers.LocationProvider;
import com.zenmebex.android.data.providers.SiteMapProvider;
import com.zenmebex.android.widget.WebImageView;
import com.zenmebex.android.widget.map.LocationOverlayItem;
import com.zenmebex.android.widget.map.TileSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SiteMapActivityTest {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    StubServer server;
    MapView map;
    ItemizedIconOverlay<LocationOverlayItem> overlay;

    /**
     * Both tests start the server through siteMap(), so it is set by the time this runs.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Takes alternating column names and values, stores every value as its string form, and
     * returns the new row's id from the last path segment of the inserted URI; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    /** Map 1 with Booth 1 (Acme, Gold), Booth 2 (Beta, a favorite) and Stage; Hall on map 2. */
    long[] siteMap() throws Exception {
        server = StubServer.start(8089);
        // Stores a copy of tile 1/1/1 on the server as acme.png, so the exhibitor icon URL serves
        // a real image.
        HttpURLConnection icon = (HttpURLConnection) new URL(TestSupport.SERVER + "/icons/acme.png").openConnection();
        icon.setRequestMethod("PUT");
        icon.setDoOutput(true);
        icon.getOutputStream().write(fetch("/tiles/1/1/1.png"));
        assertEquals(200, icon.getResponseCode());

        // The tile source is built from this row; map_image_hash, not the name, becomes the source
        // name checked as "expo1", while the name becomes the screen title.
        long siteMap = insert(SiteMapProvider.getContentUri(7), "name", "Expo floor", "center", "0,0", "zoom_start", 3,
            "zoom_levels", 4, "tile_url_template", TestSupport.SERVER + "/tiles/{z}/{x}/{y}.png", "map_image_hash", "expo1");
        Uri locations = LocationProvider.getContentUri(7);
        long booth1 = insert(locations, "site_map_id", siteMap, "name", "Booth 1", "latitude", 0, "longitude", 0);
        long booth2 = insert(locations, "site_map_id", siteMap, "name", "Booth 2", "latitude", 0, "longitude", 30);
        long stage = insert(locations, "site_map_id", siteMap, "name", "Stage", "latitude", 30, "longitude", 0);
        // Hall belongs to another map id, so only three pins should appear.
        insert(locations, "site_map_id", siteMap + 1, "name", "Hall", "latitude", 1, "longitude", 1);
        insert(ExhibitorProvider.getContentUri(7), "name", "Acme", "sponsor_level_name", "Gold",
            "icon_url", TestSupport.SERVER + "/icons/acme.png", "location_id", booth1);
        long beta = insert(ExhibitorProvider.getContentUri(7), "name", "Beta", "location_id", booth2);
        // Marks Beta as a favorite directly in the favorite_resources table, which gives Booth 2
        // the starred pin.
        new AbstractProvider.Database(RuntimeEnvironment.getApplication()).getWritableDatabase()
            .execSQL("INSERT INTO favorite_resources (entity_id, kind) VALUES (?, 'exhibitor')", new Object[] {beta});
        return new long[] {siteMap, booth1, booth2, stage};
    }

    @SuppressWarnings("unchecked")
    SiteMapActivity show(Intent intent) {
        SiteMapActivity activity = Robolectric.buildActivity(SiteMapActivity.class,
            intent.setClass(RuntimeEnvironment.getApplication(), SiteMapActivity.class)).setup().get();
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        map = (MapView) container.getChildAt(0);
        overlay = (ItemizedIconOverlay<LocationOverlayItem>) map.getOverlays().get(0);
        waitFor(() -> overlay.size() == 3 && map.getTileProvider().getTileSource() instanceof TileSource);
        return activity;
    }

    /**
     * Finds a pin by title; an unknown name fails the test.
     */
    LocationOverlayItem pin(String name) {
        for (int i = 0; i < overlay.size(); i++) {
            if (overlay.getItem(i).getTitle().equals(name)) {
                return overlay.getItem(i);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The resource id that the drawable for state 0 of the pin's marker was created from.
     */
    static int icon(LocationOverlayItem item) {
        return shadowOf(item.getMarker(0)).getCreatedFromResId();
    }

    /**
     * Projects the pin's geo point to screen pixels and sends a single tap-up offset by dx and dy
     * pixels straight to the overlay's tap handler.
     */
    void tap(LocationOverlayItem item, int dx, int dy) {
        Point point = map.getProjection().toPixels(item.getPoint(), null);
        long now = SystemClock.uptimeMillis();
        overlay.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x + dx, point.y + dy, 0), map);
    }

    /**
     * Visible TextView texts in depth-first order; a hidden view hides its whole subtree.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    View footer() {
        return ((ViewGroup) map.getParent()).getChildAt(1);
    }

    @Test
    public void siteMapShowsPinsAndATappedPinInTheFooter() throws Exception {
        long[] ids = siteMap();
        SiteMapActivity activity = show(new Intent().putExtra("site_map_id", ids[0]));
        assertEquals("Expo floor", activity.getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("Gatherings").stream().anyMatch(log -> log.msg.matches(
            "page view: site_maps/show \\| Site Map - .* \\| /apps/2693/gatherings/7/site_maps/" + ids[0])));
        TileSource tiles = (TileSource) map.getTileProvider().getTileSource();
        assertEquals("expo1", tiles.name());
        // zoom_start 3 and zoom_levels 4 in the inserted row end up as a zoom range of 2 to 7.
        assertEquals(2, tiles.getMinimumZoomLevel());
        assertEquals(7, tiles.getMaximumZoomLevel());
        long tile = MapTileIndex.getTileIndex(5, 16, 15);
        assertEquals(TestSupport.SERVER + "/tiles/5/16/15.png", tiles.getTileURLString(tile));
        // The tile is fetched from the stub server in the background, so the test waits for it.
        waitFor(() -> map.getTileProvider().getMapTile(tile) != null);

        // Unselected pins are transparent; Booth 2 is starred because its exhibitor is a favorite.
        assertEquals(R.drawable.map_pin_transparent, icon(pin("Booth 1")));
        assertEquals(R.drawable.map_pin_starred, icon(pin("Booth 2")));
        assertEquals(R.drawable.map_pin_transparent, icon(pin("Stage")));

        // An offset of 250 px right and down misses every pin, so the footer stays GONE.
        tap(pin("Booth 1"), 250, 250);
        assertEquals(View.GONE, footer().getVisibility());
        // An offset of 20 px still hits Booth 1: it gets the solid pin and the footer lists
        // exhibitor, sponsor level and location name.
        tap(pin("Booth 1"), 20, 0);
        assertEquals(R.drawable.map_pin, icon(pin("Booth 1")));
        assertEquals(Arrays.asList("Acme", "Gold", "Booth 1"), texts(footer()));
        // Selecting Stage returns Booth 1 to the transparent pin; with no exhibitor at Stage the
        // footer shows only its name.
        tap(pin("Stage"), 0, 0);
        assertEquals(R.drawable.map_pin_transparent, icon(pin("Booth 1")));
        assertEquals(Arrays.asList("Stage"), texts(footer()));
    }

    @Test
    public void preselectedLocationIsTitledAndShownWithItsExhibitor() throws Exception {
        long[] ids = siteMap();
        // location_id preselects Booth 1: it titles the screen and fills the footer without a tap.
        SiteMapActivity activity = show(new Intent().putExtra("site_map_id", ids[0]).putExtra("location_id", ids[1]));
        assertEquals("Booth 1", activity.getTitle().toString());
        assertEquals(R.drawable.map_pin, icon(pin("Booth 1")));
        assertEquals(Arrays.asList("Acme", "Gold", "Booth 1"), texts(footer()));
        // The footer's second child loads Acme's stored icon URL; it is 256 wide because the bytes
        // put there are the tile image.
        WebImageView exhibitorIcon = (WebImageView) ((ViewGroup) footer()).getChildAt(1);
        waitFor(() -> exhibitorIcon.getDrawable() != null);
        assertEquals(256, exhibitorIcon.getDrawable().getIntrinsicWidth());
    }
}
