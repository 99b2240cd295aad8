/*
 * Map marker that carries its location's data next to the title, snippet and point. Whoever
 * handles a tapped item can read that data back from it.
 */
package com.zenmebex.android.widget.map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.Map;

/**
 * A map pin that carries its location's data (location_id, exhibitor name, ...).
 */
public class LocationOverlayItem extends OverlayItem {
    private final Map<String, String> locationData;

    public LocationOverlayItem(String title, String snippet, GeoPoint point, Map<String, String> locationData) {
        super(title, snippet, point);
        // The caller's map is kept itself, not copied, so later changes to it show through
        // getLocationData.
        this.locationData = locationData;
    }

    public Map<String, String> getLocationData() {
        return locationData;
    }
}
