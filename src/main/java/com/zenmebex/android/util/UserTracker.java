package com.zenmebex.android.util;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each page view is only logged.
 */
public class UserTracker {
    public static void pageView(String screen, String title, String path) {
        // Goes to logcat at info level under the app's tag.
        Log.i("page view: " + screen + " | " + title + " | " + path);
    }
}
