/*
 * Straight-line pixel distance between two points, e.g. (0,0) and (3,4) give 5.
 */
package com.zenmebex.android.util;

import android.graphics.Point;

public class PointUtils {
    public static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
