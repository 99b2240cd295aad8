package com.zenmebex.android.data.configuration;

import android.graphics.Color;

import java.util.HashMap;

/**
 * The gathering's named colours, as "#AARRGGBB" or "#RRGGBB" strings.
 */
public class ColorMap extends HashMap<String, String> {
    /**
     * Throws for a name not in the map or for a malformed colour string.
     */
    public int getColor(String name) {
        return Color.parseColor(get(name));
    }
}
