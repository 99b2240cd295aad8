package com.zenmebex.android;

import android.support.v4.app.FragmentActivity;

import com.zenmebex.android.data.Gathering;
import com.zenmebex.android.data.configuration.AppConfiguration;

/**
 * Base of the app's screens: gives them the application, its settings and the active gathering.
 */
public class Activity extends FragmentActivity {
    /**
     * Throws ClassCastException unless the app's Application class is GDApplication.
     */
    public GDApplication getGDApplication() {
        return (GDApplication) getApplication();
    }

    public AppConfiguration getAppConfiguration() {
        return getGDApplication().getAppConfiguration();
    }

    /**
     * Delegates to the application, so every screen sees the same gathering object.
     */
    public Gathering getActiveGathering() {
        return getGDApplication().getActiveGathering();
    }
}
