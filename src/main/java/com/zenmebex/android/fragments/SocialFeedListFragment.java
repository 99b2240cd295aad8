/*
 * List of feed items backed by a CursorLoader on SocialFeedProvider. The loader's query is limited
 * to the active gathering by the URI and to one entity by the selection. Because the provider sets
 * the cursor's notification URI, rows inserted by FetchResource make the loader requery and the
 * list update.
 */
package com.zenmebex.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.SimpleCursorAdapter;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.providers.SocialFeedProvider;

/**
 * Lists the stored social feed items of one entity (argument entity_id), newest first, and lists
 * new ones as they are stored.
 */
public class SocialFeedListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cursor starts as null until the loader delivers. "text" fills the first line and
        // "author" the second; an absent author shows an empty line.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
            new String[] {"text", "author"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);
        // Loader id 0 is reused after configuration changes, so an existing loader and its cursor
        // are kept rather than re-queried.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long gatheringId = ((Activity) getActivity()).getActiveGathering().getId();
        // "_id" must be in the projection because the cursor adapter needs it. A missing entity_id
        // argument reads as 0.
        return new CursorLoader(getActivity(), SocialFeedProvider.getContentUri(gatheringId),
            new String[] {"_id", "text", "author"}, "entity_id = ?",
            new String[] {String.valueOf(args.getLong("entity_id"))}, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which belongs to the loader.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }
}
