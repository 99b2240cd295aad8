/*
 * Builds osmdroid tile URLs by filling one URL template with each tile's zoom, x and y, so a map
 * can load 256-pixel PNG tiles from any server laid out that way.
 */
package com.zenmebex.android.widget.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Tiles fetched from a URL template with {z}, {x} and {y} in it.
 */
public class TileSource extends OnlineTileSourceBase {
    public TileSource(String name, int minZoom, int maxZoom, String urlTemplate) {
        super(name, minZoom, maxZoom, 256, ".png", new String[] {urlTemplate});
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The template is the only base URL, so getBaseUrl returns it; for zoom 5, x 16, y 15,
        // ".../tiles/{z}/{x}/{y}.png" becomes ".../tiles/5/16/15.png", and text without a
        // placeholder is left unchanged.
        return getBaseUrl()
            .replace("{z}", String.valueOf(MapTileIndex.getZoom(pMapTileIndex)))
            .replace("{x}", String.valueOf(MapTileIndex.getX(pMapTileIndex)))
            .replace("{y}", String.valueOf(MapTileIndex.getY(pMapTileIndex)));
    }
}
