/*
 * Settings of one gathering feature, read from JSON; holds its label.
 */
package com.zenmebex.android.data.configuration;

public class Feature {
    private String label;

    public String getLabel() {
        return label;
    }
}
