/*
 * The gathering's visual design; holds its named colour map.
 */
package com.zenmebex.android.data.configuration;

public class GatheringDesign {
    private ColorMap colors;

    public ColorMap getColors() {
        return colors;
    }
}
