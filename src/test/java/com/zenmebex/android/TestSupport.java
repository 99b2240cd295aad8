/*
 * Helpers for the activity tests: a polling wait that keeps Robolectric's main looper moving while
 * background work finishes, HTTP reads from the stub server at SERVER, and a sign-in that marks
 * the visitor as identified.
 */
package com.zenmebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Waits for the app's tasks and loaders, and reads what the server stand-in stored. */
public class TestSupport {
    public static final String SERVER = "http://127.0.0.1:8089";

    /**
     * Checks the condition, then idles the main looper and sleeps 20 ms of real time so background
     * threads can progress; fails after 15 s of wall-clock time. The last idle runs whatever the
     * finished work posted before the caller asserts.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static byte[] fetch(String url) throws IOException {
        // Paths starting with "/" are resolved against SERVER; full URLs, such as those returned
        // in stored items, are used as they are. An HTTP error status surfaces as an IOException
        // from openStream.
        try (InputStream in = new URL(url.startsWith("/") ? SERVER + url : url).openStream()) {
            return in.readAllBytes();
        }
    }

    public static String fetchText(String path) throws IOException {
        return new String(fetch(path), StandardCharsets.UTF_8);
    }

    /**
     * Tests start as an identified visitor this way; without it, PostComposeActivity first opens
     * VisitorIdentificationActivity.
     */
    public static void signIn() {
        ((GDApplication) org.robolectric.RuntimeEnvironment.getApplication()).getIdentification().identify("visitor@example.org");
    }
}
