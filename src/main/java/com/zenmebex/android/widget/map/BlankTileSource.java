package com.zenmebex.android.widget.map;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * A tile source with no tiles, for a map whose real source is not known yet.
 */
public class BlankTileSource extends BitmapTileSourceBase {
    public BlankTileSource() {
        // Zoom levels 0 to 0, 256-pixel tiles, ".png" file names.
        super("Blank", 0, 0, 256, ".png");
    }
}
