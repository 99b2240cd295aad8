/*
 * Shows one site map on an osmdroid MapView with a marker per location and a footer that describes
 * the tapped or preselected location and its exhibitor. Three loaders feed it: this activity loads
 * the site map row (zoom, centre, tile template), LocationLoader loads this map's located
 * locations, and ExhibitorLoader loads exhibitors with their location name and favourite flag.
 * Each of the last two stores its cursor in a field and calls updateOverlay, which rebuilds every
 * marker from both cursors, so the loaders can finish in any order. Taps go to
 * NearestNeighborOverlay, which selects the nearest marker within 200 pixels.
 */
package com.zenmebex.android.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.ExhibitorProvider;
import com.zenmebex.android.data.providers.LocationProvider;
import com.zenmebex.android.data.providers.SiteMapProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.PermissionManager;
import com.zenmebex.android.util.PointUtils;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;
import com.zenmebex.android.widget.map.BlankTileSource;
import com.zenmebex.android.widget.map.LocationOverlayItem;
import com.zenmebex.android.widget.map.TileSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SiteMapActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private MapView mapView;
    private RelativeLayout footerView;
    private WebImageView exhibitorIcon;
    private TextView exhibitorNameLabel;
    private TextView exhibitorSponsorNameLabel;
    private TextView locationLabel;
    private Cursor exhibitorCursor;
    private Cursor locationCursor;
    /**
     * Read from the "site_map_id" intent extra, and 0 when that extra is absent.
     */
    private long siteMapId;
    /**
     * Read from the "location_id" extra; 0 or less means no location is preselected, which turns
     * on favourite stars in updateOverlay.
     */
    private long locationId;
    private ItemizedIconOverlay<LocationOverlayItem> overlay;
    /**
     * Maps a location id to its exhibitor; if several exhibitors share a location, the last row
     * read overwrites the earlier ones.
     */
    private LongSparseArray<Exhibitor> exhibitorLocationMap = new LongSparseArray<>();
    /**
     * The item whose marker is currently shown as selected; hideAnnotations restores its marker
     * before a new item is chosen.
     */
    private LocationOverlayItem selectedLocation;

    public SiteMapActivity() {super("site_maps", false);}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.requestWriteExternalStoragePermission(this, 100);
        }

        // BlankTileSource serves until the site map row arrives and onLoadFinished installs the
        // real TileSource.
        mapView = new MapView(this, new MapTileProviderBasic(this, new BlankTileSource()));
        mapView.setMultiTouchControls(true);

        RelativeLayout container = new RelativeLayout(this);
        container.addView(mapView, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(container);

        // Added before the loaders start, so updateOverlay always has an overlay to fill.
        overlay = new NearestNeighborOverlay(this);
        mapView.getOverlayManager().add(overlay);

        Intent intent = getIntent();
        siteMapId = intent.getLongExtra("site_map_id", 0);
        locationId = intent.getLongExtra("location_id", 0);

        // Uses this activity as callbacks, so onCreateLoader and onLoadFinished below handle the
        // site map row; the other two loaders have their own callback objects.
        getSupportLoaderManager().initLoader(generateLoaderId(), intent.getExtras(), this);

        long gatheringId = getActiveGathering().getId();
        getSupportLoaderManager().initLoader(generateLoaderId(), null,
            new LocationLoader(this, LocationProvider.getContentUri(gatheringId)));
        getSupportLoaderManager().initLoader(generateLoaderId(), null,
            new ExhibitorLoader(this, ExhibitorProvider.getContentUri(gatheringId)));

        // Hidden until displayFooter runs; it sits at the bottom of the container, above the map.
        footerView = new RelativeLayout(this);
        footerView.setPadding(UI.dpToPx(this, 5), UI.dpToPx(this, 3), UI.dpToPx(this, 5), UI.dpToPx(this, 3));
        footerView.setBackgroundColor(0xDD505050);
        footerView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams footerViewLayoutParams = new RelativeLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT);
        footerViewLayoutParams.setMargins(UI.dpToPx(this, 3), 0, UI.dpToPx(this, 3), UI.dpToPx(this, 3));
        footerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(footerView, footerViewLayoutParams);

        LinearLayout labelContainer = new LinearLayout(this);
        labelContainer.setOrientation(LinearLayout.VERTICAL);
        footerView.addView(labelContainer);

        exhibitorIcon = new WebImageView(this);

        RelativeLayout.LayoutParams exhibitorIconLayoutParams = new RelativeLayout.LayoutParams(
            UI.dpToPx(this, 66), UI.dpToPx(this, 66));
        exhibitorIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        footerView.addView(exhibitorIcon, exhibitorIconLayoutParams);

        exhibitorNameLabel = new TextView(this);
        exhibitorNameLabel.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        exhibitorNameLabel.setTextColor(0xFFFFFFFF);
        exhibitorNameLabel.setTypeface(null, Typeface.BOLD);
        exhibitorNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The name and sponsor labels start hidden and are shown by displayFooter only when the
        // item carries that data; the location label is always shown.
        exhibitorNameLabel.setVisibility(View.GONE);
        labelContainer.addView(exhibitorNameLabel);

        exhibitorSponsorNameLabel = new TextView(this);
        exhibitorSponsorNameLabel.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        exhibitorSponsorNameLabel.setTextColor(0xFFFFFFFF);
        exhibitorSponsorNameLabel.setTypeface(null, Typeface.BOLD);
        exhibitorSponsorNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        exhibitorSponsorNameLabel.setVisibility(View.GONE);
        labelContainer.addView(exhibitorSponsorNameLabel);

        locationLabel = new TextView(this);
        locationLabel.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        locationLabel.setTextColor(0xFFFFFFFF);
        locationLabel.setTypeface(null, Typeface.BOLD);
        locationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelContainer.addView(locationLabel);
    }

    /**
     * Re-renders the previous selection with hide=true, which makes it transparent unless it
     * carries an iconName such as "star", and then hides the footer.
     */
    void hideAnnotations() {
        if(selectedLocation != null) {
            displayMarker(mapView, selectedLocation, false, true);
        }
        footerView.setVisibility(View.GONE);
    }

    @Override
    String getTrackingScreen() {
        // For example, a featureType of "site_maps" gives "site_maps/show".
        return String.format("%s/show", featureType);
    }

    @Override
    String getTrackingTitle() {
        return String.format("%s - %s", getFeature().getLabel(), getTitle());
    }

    @Override
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/site_maps/%d",
                2693, getActiveGathering().getId(), siteMapId);
    }

    /**
     * Rebuilds every marker from scratch whenever either cursor changes; if locationCursor is
     * still null, the overlay is left empty.
     */
    void updateOverlay() {
        overlay.removeAllItems();
        exhibitorLocationMap.clear();

        if(locationCursor != null) {
            if(exhibitorCursor != null) {
                // Rewinds to before the first row, because the same cursor may already have been
                // read to the end by an earlier call.
                exhibitorCursor.moveToPosition(-1);
                CursorHelper ec = new CursorHelper(exhibitorCursor);

                while (exhibitorCursor.moveToNext()) {
                    exhibitorLocationMap.put(ec.getLong("location_id"), new Exhibitor(ec));
                }
            }

            locationCursor.moveToPosition(-1);
            CursorHelper c = new CursorHelper(locationCursor);

            while (locationCursor.moveToNext()) {
                // Locations without a star and not preselected get a transparent pin but are still
                // added to the overlay, so nearest-neighbour taps can still select them.
                Boolean hideMarker = true;

                long currentLocationId = c.getLong("_id");
                String locationName = c.getString("name");
                GeoPoint point = new GeoPoint(
                    c.getDouble("latitude"),
                    c.getDouble("longitude")
                );

                Exhibitor exhibitor = exhibitorLocationMap.get(currentLocationId);
                Map<String, String> extraData = new HashMap<>();

                extraData.put("location_id", String.valueOf(currentLocationId));

                if(exhibitor != null) {
                    extraData.put("exhibitorName", exhibitor.name);
                    extraData.put("exhibitorSponsorLevel", exhibitor.sponsorLevelName);
                    extraData.put("exhibitorIconUrl", exhibitor.iconUrl);
                }

                // Stars are shown only when no location is preselected. For example, with
                // locationId 0 and a favourite exhibitor, the item gets iconName "star" and a
                // visible starred pin.
                if(locationId <= 0 && exhibitor != null && exhibitor.isFavorite()) {
                    extraData.put("iconName", "star");
                    hideMarker = false;
                }

                LocationOverlayItem item = new LocationOverlayItem(locationName, null, point, extraData);

                // The preselected location sets the title, gets a plain visible pin, is centred on
                // and has its footer opened. Because locationId > 0, it never carries a star.
                if(locationId > 0 && locationId == currentLocationId) {
                    setTitle(locationName);
                    selectedLocation = item;
                    displayMarker(mapView, item, false, false);
                    IGeoPoint geoPoint = item.getPoint();
                    mapView.getController().setCenter(geoPoint);
                    displayFooter(item);
                } else {
                    displayMarker(mapView, item, false, hideMarker);
                }

                // BOTTOM_CENTER puts the pin's tip on the coordinate rather than its middle.
                item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

                overlay.addItem(item);
            }
        }
    }

    /**
     * The checks run in this order: hidden with no iconName gives a transparent pin, then a "star"
     * iconName gives a starred pin, otherwise a plain pin. So a starred item stays visible even
     * when hide is true.
     */
    void displayMarker(MapView mapView, LocationOverlayItem item, Boolean animate, Boolean hide) {
        if(hide && item.getLocationData().get("iconName") == null) {
            item.setMarker(ApiCompatability.getDrawable(this, R.drawable.map_pin_transparent, null));
        } else if(item.getLocationData().get("iconName") != null && item.getLocationData().get("iconName").equals("star")) {
            item.setMarker(ApiCompatability.getDrawable(this, R.drawable.map_pin_starred, null));
        } else {
            item.setMarker(ApiCompatability.getDrawable(this, R.drawable.map_pin, null));
        }

        // Only the tap listener passes animate=true; updateOverlay centres the map directly
        // instead.
        if(animate) {
            mapView.getController().animateTo(item.getPoint());
        }
    }

    /**
     * Each label or the icon is shown only when its extraData key exists, and updateOverlay sets
     * those keys only when an exhibitor matched the location.
     */
    void displayFooter(LocationOverlayItem item) {
        if(item.getLocationData().get("exhibitorName") != null) {
            exhibitorNameLabel.setText(item.getLocationData().get("exhibitorName"));
            exhibitorNameLabel.setVisibility(View.VISIBLE);
        } else {
            exhibitorNameLabel.setVisibility(View.GONE);
        }

        if(item.getLocationData().get("exhibitorSponsorLevel") != null) {
            exhibitorSponsorNameLabel.setText(item.getLocationData().get("exhibitorSponsorLevel"));
            exhibitorSponsorNameLabel.setVisibility(View.VISIBLE);
        } else {
            exhibitorSponsorNameLabel.setVisibility(View.GONE);
        }

        if(item.getLocationData().get("exhibitorIconUrl") != null) {
            exhibitorIcon.setImageURL(item.getLocationData().get("exhibitorIconUrl"));
            exhibitorIcon.setVisibility(View.VISIBLE);
        } else {
            exhibitorIcon.setVisibility(View.GONE);
        }

        locationLabel.setText(item.getTitle());
        footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "name", "center", "zoom_start", "zoom_levels",
                               "tile_url_template", "map_image_hash"};

        Uri uri = SiteMapProvider.getContentUri(getActiveGathering().getId(), siteMapId);
        return new CursorLoader(this, uri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With an empty cursor, the map keeps its blank tiles and no view is tracked.
        if (data.moveToFirst()) {
            trackView();

            CursorHelper c = new CursorHelper(data);
            // For example, a zoom_start of 3 opens the map at zoom 5.
            mapView.getController().setZoom(c.getInt("zoom_start") + 2);

            // Skips the title and centring when a preselected location's cursor has already
            // arrived, since updateOverlay has already centred on it; if locations arrive later,
            // updateOverlay re-centres anyway.
            if(!(locationId > 0 && locationCursor != null)) {
                setTitle(c.getString("name"));

                IGeoPoint geoPoint = c.getGeoPoint("center");
                mapView.getController().setCenter(geoPoint);

                Point displaySize = UI.getDisplaySize(this);
                // After centring, shifts the view by half the display size plus fixed pixel
                // offsets.
                mapView.getController().scrollBy(displaySize.x / 2 + 30, (displaySize.y / 2) - 120);
            }

            // The numbers passed are 2 and zoom_levels + 3; for example, zoom_levels 4 gives 7.
            ITileSource tileSource = new TileSource(c.getString("map_image_hash"),
                2, c.getInt("zoom_levels") + 3, c.getString("tile_url_template"));

            mapView.setTileSource(tileSource);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Picks the marker nearest to a tap in screen pixels instead of requiring the tap to land on a
     * marker's bounds.
     */
    class NearestNeighborOverlay extends ItemizedIconOverlay<LocationOverlayItem> {
        /**
         * Scratch points that are reused on every tap and comparison instead of allocating new
         * Points.
         */
        Point touchScreenPoint = new Point();
        Point itemPoint = new Point();

        // used for sorting
        Point lhItemPoint = new Point();
        Point rhItemPoint = new Point();

        NearestNeighborOverlay(Context context) {
            super(context, new ArrayList<LocationOverlayItem>(0), null);
            // A tap clears the previous selection, marks the new one with a visible, animated pin
            // and opens its footer; long presses are not consumed.
            this.mOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<LocationOverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(final int index, final LocationOverlayItem item) {
                    hideAnnotations();
                    selectedLocation = item;
                    displayMarker(mapView, item, true, false);
                    displayFooter(item);

                    return true;
                }

                @Override
                public boolean onItemLongPress(final int index, final LocationOverlayItem item) {
                    return false;
                }
            };
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
            // If the nearest-item search handles the tap, it is consumed; otherwise the
            // superclass's own hit testing gets a turn.
            return activateSelectedItems(event, mapView, new ItemizedIconOverlay.ActiveItem() {
                @Override
                public boolean run(final int index) {
                    // onSingleTapUpHelper is osmdroid's path to the gesture listener set in the
                    // constructor.
                    return (NearestNeighborOverlay.super.mOnItemGestureListener != null)
                        && NearestNeighborOverlay.this.onSingleTapUpHelper(index, NearestNeighborOverlay.super.mItemList.get(index), mapView);
                }
            }) || super.onSingleTapUp(event, mapView);
        }

        /**
         * This method activates the nearest item closer to the tap event
         *
         * @param event The tap event
         * @param mapView A reference to the map view
         * @param task Code implementing what to do if an item is hit
         * @return true if an item is within range of the tap, false otherwise
         */
        private boolean activateSelectedItems(final MotionEvent event, final MapView mapView, final ActiveItem task) {
            boolean result = false;

            if(!this.mItemList.isEmpty()) {
                final Projection pj = mapView.getProjection();
                final int eventX = (int) event.getX();
                final int eventY = (int) event.getY();

                // The tap goes to geo coordinates and back to pixels, so it sits in the same
                // projected pixel space as the item points it is measured against.
                final IGeoPoint eventGeoPoint = pj.fromPixels(eventX, eventY);
                pj.toPixels(eventGeoPoint, this.touchScreenPoint);

                // The copy is sorted so that mItemList keeps its order; the winner's index is then
                // looked up in the original list with indexOf.
                List<LocationOverlayItem> itemList = new ArrayList<>(this.mItemList);

                // Sorts by pixel distance from the tap, projecting both items on each comparison;
                // only the first element is used afterwards.
                Collections.sort(itemList, new Comparator<OverlayItem>() {
                    @Override
                    public int compare(OverlayItem lhs, OverlayItem rhs) {
                        pj.toPixels(lhs.getPoint(), lhItemPoint);
                        pj.toPixels(rhs.getPoint(), rhItemPoint);

                        double lhsDistance = PointUtils.distance(touchScreenPoint, lhItemPoint);
                        double rhsDistance = PointUtils.distance(touchScreenPoint, rhItemPoint);

                        return Double.compare(lhsDistance, rhsDistance);
                    }
                });

                LocationOverlayItem firstItem = itemList.get(0);

                pj.toPixels(firstItem.getPoint(), this.itemPoint);

                // The radius is 200 pixels. For example, a nearest pin 150 px away is selected,
                // while one 250 px away leaves the tap to super.onSingleTapUp.
                if(PointUtils.distance(this.touchScreenPoint, this.itemPoint) < 200.0) {
                    task.run(this.mItemList.indexOf(firstItem));
                    result = true;
                }
            }

            return result;
        }
    }

    /**
     * A snapshot of one row from ExhibitorLoader's cursor, read only inside updateOverlay.
     */
    public class Exhibitor {
        String iconUrl;
        String sponsorLevelName;
        String name;
        String location;
        private boolean favorite;

        public Exhibitor(CursorHelper c) {
            iconUrl = c.getString("icon_url");
            sponsorLevelName = c.getString("sponsor_level_name");
            name = c.getString("name");
            location = c.getString("location_name");
            favorite = c.getBoolean("favorite");
        }

        public boolean isFavorite() {
            return favorite;
        }
    }

    class ExhibitorLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        Uri contentUri;
        Context context;

        public ExhibitorLoader(Context inContext, Uri inContentUri) {
            context = inContext;
            contentUri = inContentUri;
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            // The subqueries add the location's name and a favourite column that is 1 when a
            // favourite record for this exhibitor exists with no removed_at, and NULL otherwise.
            String[] projection = {
                "exhibitors._id", "icon_url", "exhibitors.name", "sponsor_level_name", "location_id",
                "(SELECT name FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_name",
                "(SELECT 1 FROM favorite_resources fr WHERE fr.entity_id = exhibitors._id AND fr.kind = 'exhibitor' AND fr.removed_at IS NULL) AS favorite"
            };

            return new CursorLoader(context, contentUri, projection, null, null, null);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            // The LoaderManager owns this cursor; keeping it in a field lets updateOverlay join it
            // with locationCursor.
            exhibitorCursor = cursor;
            updateOverlay();
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // Clearing the field before rebuilding keeps updateOverlay from reading a cursor the
            // LoaderManager is releasing; locations then render without exhibitor data.
            exhibitorCursor = null;
            updateOverlay();
        }
    }

    private class LocationLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        Uri contentUri;
        Context context;

        public LocationLoader(Context inContext, Uri inContentUri) {
            context = inContext;
            contentUri = inContentUri;
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            String[] projection = {"_id", "name", "latitude", "longitude"};

            // Limits results to this site map and to locations that have a latitude, since
            // updateOverlay builds a GeoPoint for every row.
            return new CursorLoader(
                context,
                contentUri,
                projection,
                "site_map_id = ? AND latitude IS NOT NULL",
                new String[] { String.valueOf(siteMapId) },
                null
            );
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            locationCursor = cursor;
            updateOverlay();
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // With locationCursor null, updateOverlay leaves the overlay empty.
            locationCursor = null;
            updateOverlay();
        }
    }
}
