package com.zenmebex.android;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenmebex.android.data.Gathering;
import com.zenmebex.android.data.configuration.AppConfiguration;

import org.osmdroid.config.Configuration;

import java.io.InputStreamReader;

/**
 * Loads the app's settings (res/raw/settings.json) once at start and holds the active gathering
 * and the visitor's identification.
 */
public class GDApplication extends Application {
    private AppConfiguration appConfiguration;
    private Gathering activeGathering;
    private Identification identification;

    @Override
    public void onCreate() {
        super.onCreate();
        Gson gson = new Gson();
        // Read once at start, before any screen; a missing or malformed settings file stops the
        // app from starting.
        JsonObject settings = gson.fromJson(
            new InputStreamReader(getResources().openRawResource(R.raw.settings)), JsonObject.class);
        // A missing "app" or "gathering" key leaves that field null, and callers fail on first
        // use.
        appConfiguration = gson.fromJson(settings.get("app"), AppConfiguration.class);
        activeGathering = gson.fromJson(settings.get("gathering"), Gathering.class);
        // Made after the settings are read; it keeps the visitor's identity apart from them.
        identification = new Identification(this);
        // The map's tile requests name the app, as tile servers ask.
        Configuration.getInstance().setUserAgentValue(getPackageName());
    }

    public Identification getIdentification() {
        return identification;
    }

    public Gathering getActiveGathering() {
        return activeGathering;
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }
}
