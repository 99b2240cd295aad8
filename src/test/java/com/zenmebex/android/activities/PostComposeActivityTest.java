/*
 * Exercises PostComposeActivity: the identification detour for a visitor not yet identified,
 * posting typed text to /gatherings/7/posts, the moderated reply, and what happens with empty text
 * or no server. Each test starts the stub server on port 8089 if it needs one, and stopServer
 * shuts it down.
 */
package com.zenmebex.android.activities;

import static com.zenmebex.android.TestSupport.fetchText;
import static com.zenmebex.android.TestSupport.signIn;
import static com.zenmebex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenmebex.android.GDApplication;
import com.zenmebex.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostComposeActivityTest {
    StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The post is sent in the background, so callers waitFor its outcome.
     */
    static void submit(android.app.Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.body_edit_text)).setText(text);
        activity.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void identifiedVisitorPostsTypedText() throws Exception {
        server = StubServer.start(8089);
        ActivityController<PostComposeActivity> compose = Robolectric.buildActivity(PostComposeActivity.class).setup();
        // Without signIn, setting up the compose screen starts VisitorIdentificationActivity at
        // once.
        Intent identification = shadowOf(compose.get()).getNextStartedActivity();
        assertEquals(VisitorIdentificationActivity.class.getName(), identification.getComponent().getClassName());

        VisitorIdentificationActivity identify = Robolectric.buildActivity(VisitorIdentificationActivity.class, identification).setup().get();
        // A click with an empty email keeps the screen open and sets the email_required error on
        // the field.
        identify.findViewById(R.id.submit_button).performClick();
        assertFalse(identify.isFinishing());
        assertEquals(identify.getString(R.string.email_required), identify.emailEditText.getError().toString());
        identify.emailEditText.setText("visitor@example.org");
        identify.findViewById(R.id.submit_button).performClick();
        assertTrue(identify.isFinishing());

        // Brings the compose screen back to the foreground as after returning from identification;
        // now identified, it starts nothing further.
        compose.pause().stop().restart().start().resume();
        assertNull(shadowOf(compose.get()).getNextStartedActivity());
        submit(compose.get(), "Hello, gathering");
        waitFor(() -> compose.get().isFinishing());
        // The stored array holds just this post, with the typed text and id 1.
        assertEquals("[{\"text\":\"Hello, gathering\",\"id\":1}]", fetchText("/gatherings/7/posts"));
        assertEquals(compose.get().getString(R.string.post_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moderatedPostClosesWithModerationMessage() throws Exception {
        server = StubServer.start(8089, "/gatherings/7/posts");
        signIn();
        PostComposeActivity activity = Robolectric.setupActivity(PostComposeActivity.class);
        // The page view is logged under the "Gatherings" tag exactly once during setup, with the
        // app and gathering ids in its path.
        assertEquals(1, ShadowLog.getLogsForTag("Gatherings").stream().filter(log -> log.msg.equals(
            "page view: posts/new | New Post | /apps/2693/gatherings/7/posts/new")).count());
        submit(activity, "Held back");
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.moderated_posts_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedOrEmptyPostKeepsTheDraft() throws Exception {
        signIn();
        PostComposeActivity activity = Robolectric.setupActivity(PostComposeActivity.class);
        // Empty text is not sent: after idling there is no toast at all.
        submit(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // No server runs in this test, so a non-empty post fails, shows post_submission_error and
        // leaves the typed text in place.
        submit(activity, "Nobody listens");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.post_submission_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("Nobody listens", activity.bodyEditText.getText().toString());
    }
}
