/*
 * Pulls one feature's server resource into the local database. The constructor captures the
 * content resolver, the active gathering and the feature type. The inner task then builds the
 * resource URI and fetches it through the gathering's shared Endpoint. It writes each listed item
 * as a row through SocialFeedProvider, whose notifications let open lists refresh. The task runs
 * in the background and reports nothing back; failures are only logged.
 */
package com.zenmebex.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmebex.android.GDApplication;
import com.zenmebex.android.data.providers.SocialFeedProvider;
import com.zenmebex.android.util.Log;

import java.io.IOException;
import java.net.URI;

import okhttp3.Response;

/**
 * Fetches a feature's resources from the gathering's server into the app's database.
 */
public class FetchResource {
    final ContentResolver contentResolver;
    final Gathering gathering;
    final String featureType;

    public FetchResource(Context context, String featureType) {
        this.contentResolver = context.getContentResolver();
        // The gathering is read once here, so a task built later still uses the gathering that was
        // active when this object was made.
        this.gathering = ((GDApplication) context.getApplicationContext()).getActiveGathering();
        this.featureType = featureType;
    }

    /**
     * Stores the feed items of one entity, as the server lists them, through SocialFeedProvider.
     */
    public class FetchSocialFeed extends AsyncTask<Void, Void, Void> {
        final long entityId;

        public FetchSocialFeed(long entityId) {
            this.entityId = entityId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            URI uri = URI.create(gathering.getConfiguration().getResourceUri(featureType) + "?entity_id=" + entityId);
            try (Response response = gathering.getEndpoint().get(uri)) {
                // A non-2xx status is turned into an exception, so it takes the same logging path
                // as network errors.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + uri);
                }
                // The body must be a JSON array of objects, each with "id" and "text" and an
                // optional "author".
                JsonArray items = JsonParser.parseString(response.body().string()).getAsJsonArray();
                for (JsonElement element : items) {
                    JsonObject item = element.getAsJsonObject();
                    ContentValues values = new ContentValues();
                    // The server's id becomes the row's _id. Because the provider inserts with
                    // replace-on-conflict, fetching again overwrites existing rows instead of
                    // duplicating them.
                    values.put("_id", item.get("id").getAsLong());
                    values.put("entity_id", entityId);
                    values.put("text", item.get("text").getAsString());
                    if (item.has("author")) {
                        values.put("author", item.get("author").getAsString());
                    }
                    // Each insert is a separate call, and each one notifies observers.
                    contentResolver.insert(SocialFeedProvider.getContentUri(gathering.getId()), values);
                }
            } catch (IOException | RuntimeException e) {
                Log.printStackTrace(e);
            }
            return null;
        }
    }
}
