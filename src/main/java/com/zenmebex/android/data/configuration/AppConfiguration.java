package com.zenmebex.android.data.configuration;

/**
 * The app's own settings, beside those of the active gathering.
 */
public class AppConfiguration {
    /**
     * Null when the settings' "app" object has no mediaUpload.
     */
    private MediaUpload mediaUpload;

    public MediaUpload getMediaUpload() {
        return mediaUpload;
    }
}
