/*
 * Runs one app activity under Robolectric from the command line, taking its simple name and
 * comma-separated key=value extras from system properties, then dumps what the screen shows.
 * launch() builds the intent and hands it to show(), which sets the activity up, drives the main
 * looper for three seconds of clock time and walks the view tree with print(). If the activity
 * started another one, that intent is shown the same way, one level deep. The stub server on port
 * 8089 is started for the run and stopped afterwards unless the port was already taken.
 */
package com.zenmebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.data.providers.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Plays the host's part: starts the server stand-in, launches one activity with intent extras
 * (numbers as longs, file: URIs as the app's FileProvider URIs), lets its tasks and loaders run,
 * and prints its title and texts (and those of an activity it starts). A server stand-in already
 * running on port 8089 is used as it is.
 * mvn -B test -Dtest=Launch -Dactivity=SocialFeedActivity -Dextras=feature_kind=sessions,entity_id=42
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        StubServer server = null;
        // A BindException means the port is in use, so server stays null and the finally block
        // leaves that other server running.
        try {
            server = StubServer.start(8089);
        } catch (java.net.BindException e) {
            System.out.println("Using the server stand-in already running on port 8089");
        }
        try {
            Intent intent = new Intent();
            // An unset "extras" property yields one empty entry, which the length check below
            // skips.
            for (String extra : System.getProperty("extras", "").split(",")) {
                // Splits at the first '=' only, so "q=a=b" gives key "q" and value "a=b".
                String[] keyValue = extra.split("=", 2);
                if (keyValue.length < 2) {
                    continue;
                } else if (keyValue[1].matches("-?\\d+")) {
                    intent.putExtra(keyValue[0], Long.parseLong(keyValue[1]));
                } else if (keyValue[1].startsWith("file:")) {
                    intent.putExtra(keyValue[0], FileProvider.getUriForImageFile(RuntimeEnvironment.getApplication(), Uri.parse(keyValue[1])));
                } else {
                    intent.putExtra(keyValue[0], keyValue[1]);
                }
            }
            // The "activity" property is a simple class name resolved inside the activities
            // package; an unknown name fails with ClassNotFoundException.
            android.app.Activity activity = show(Class.forName("com.zenmebex.android.activities." + System.getProperty("activity")), intent);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only an intent naming a component can be built into an activity here; others are
            // ignored.
            if (started != null && started.getComponent() != null) {
                show(Class.forName(started.getComponent().getClassName()), started);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Sets the activity up through resume, then idles the main looper in 50 ms steps; idleFor
     * moves Robolectric's clock forward, so the loop ends after about 60 steps whatever the real
     * time. Returns the activity so the caller can see what it started.
     */
    static android.app.Activity show(Class<?> activityClass, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass);
        android.app.Activity activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), intent).setup().get();
        long end = SystemClock.uptimeMillis() + 3000;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        System.out.println("== " + activityClass.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * Depth-first dump; a view that is not VISIBLE is skipped together with its whole subtree.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Buttons and edit fields are TextViews too; an empty one prints its hint in brackets,
            // or "[null]" when it has none.
            System.out.println(textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
