/*
 * Writes the app's error and info messages to the Android log under one tag.
 */
package com.zenmebex.android.util;

/**
 * The app's log, under one tag.
 */
public class Log {
    static final String TAG = "Gatherings";

    public static void printStackTrace(Throwable throwable) {
        // String.valueOf turns a missing message into the text "null", so the trace is still
        // logged.
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
