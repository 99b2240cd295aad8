/*
 * Checks SocialFeedActivity, which shows the social feed of one entity named by the feature_kind
 * and entity_id extras. serverWithFeed posts three items to the stub server, two of them for
 * entity 42. The tests wait for the list fragment's adapter to fill, check that a missing extra
 * adds no fragment and fetches nothing, and that a failed fetch logs an error and leaves the list
 * empty.
 */
package com.zenmebex.android.activities;

import static com.zenmebex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.api.Endpoint;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.data.providers.SocialFeedProvider;
import com.zenmebex.android.fragments.SocialFeedListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SocialFeedActivityTest {
    StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static ActivityController<SocialFeedActivity> feed(Intent intent) {
        return Robolectric.buildActivity(SocialFeedActivity.class,
            intent.setClass(RuntimeEnvironment.getApplication(), SocialFeedActivity.class)).setup();
    }

    /**
     * Null when the activity added no list fragment.
     */
    static SocialFeedListFragment fragment(SocialFeedActivity activity) {
        return (SocialFeedListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.social_feed_list_fragment);
    }

    /**
     * Formats a row as "text / author"; a row without an author reads "null" there.
     */
    static String listed(ListAdapter adapter, int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        return cursor.getString(cursor.getColumnIndex("text")) + " / " + cursor.getString(cursor.getColumnIndex("author"));
    }

    /**
     * Posts the three items through the app's Endpoint, closing each response at once.
     */
    void serverWithFeed() throws Exception {
        server = StubServer.start(8089);
        for (Map<String, Object> item : Arrays.<Map<String, Object>>asList(
                Map.of("entity_id", 42, "text", "First", "author", "Ann"),
                Map.of("entity_id", 43, "text", "Other session"),
                Map.of("entity_id", 42, "text", "Second"))) {
            new Endpoint().post(URI.create(TestSupport.SERVER + "/gatherings/7/posts"), GsonRequestBody.createFromObject(item)).close();
        }
    }

    @Test
    public void entityFeedIsFetchedListedAndTracked() throws Exception {
        serverWithFeed();
        ActivityController<SocialFeedActivity> controller = feed(new Intent().putExtra("feature_kind", "sessions").putExtra("entity_id", 42L));
        SocialFeedListFragment fragment = fragment(controller.get());
        // Only the two entity-42 items are listed, the later-posted Second first; the entity-43
        // item is left out.
        waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 2);
        assertEquals("Second / null", listed(fragment.getListAdapter(), 0));
        assertEquals("First / Ann", listed(fragment.getListAdapter(), 1));
        assertTrue(ShadowLog.getLogsForTag("Gatherings").stream().anyMatch(log -> log.msg.equals(
            "page view: sessions/42/social_feed | Social Feed - sessions | /apps/2693/gatherings/7/sessions/42/social_feed")));

        // After recreate the container still holds one child, so the fragment is not added a
        // second time.
        controller.recreate();
        assertEquals(1, ((android.view.ViewGroup) controller.get().findViewById(R.id.social_feed_list_fragment)).getChildCount());
    }

    @Test
    public void withoutKindOrEntityNothingIsAddedOrFetched() throws Exception {
        serverWithFeed();
        SocialFeedActivity noKind = feed(new Intent().putExtra("entity_id", 42L)).get();
        SocialFeedActivity noEntity = feed(new Intent().putExtra("feature_kind", "sessions")).get();
        // A marker task on AsyncTask's serial executor runs only after everything queued before
        // it, so once it has run, any fetch those activities queued there has finished.
        AtomicBoolean tasksDone = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> tasksDone.set(true));
        waitFor(tasksDone::get);
        assertNull(fragment(noKind));
        assertNull(fragment(noEntity));
        // Nothing was stored for gathering 7's feed.
        assertEquals(0, noKind.getContentResolver().query(SocialFeedProvider.getContentUri(7), null, null, null, null).getCount());
    }

    @Test
    public void failedFetchLeavesTheListAsItWas() {
        // No server runs, so the fetch fails: an error is logged under "Gatherings" and the
        // adapter stays empty.
        SocialFeedListFragment fragment = fragment(feed(new Intent().putExtra("feature_kind", "sessions").putExtra("entity_id", 42L)).get());
        waitFor(() -> ShadowLog.getLogsForTag("Gatherings").stream().anyMatch(log -> log.type == android.util.Log.ERROR)
            && fragment.getListAdapter().getCount() == 0);
    }
}
