/*
 * Lists a genre's top Last.fm albums, opens a search for a tapped album and removes a long-pressed
 * one from the user's Last.fm library. onActivityCreated sets the empty text and calls refresh,
 * which fetches Tag.getTopAlbums on a background thread and, if the fragment is still added,
 * builds a new SearchAlbumListAdapter with the click handlers. removeAlbum needs the app's Last.fm
 * session and drops the album from the adapter only after Last.fm reports success.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.adapters.SearchAlbumListAdapter;
import com.renrovan.media.tasks.LastFMRemoveAlbumTask;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.Search;

import de.umass.lastfm.Album;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.lastfm.Tag;

import java.util.ArrayList;

/**
 * The top albums of a genre (the action bar's genre spinner picks it). An album opens Search with
 * "artist album"; a long press removes it from the signed-in user's Last.fm library.
 */
public class AlbumListFragment extends BaseListFragment {

    /**
     * Key under which newInstance stores the genre code and getGenreCode reads it back.
     */
    private static final String ARG_GENRE = "genre_code";

    private MusicApp mApp;
    private SearchAlbumListAdapter mAdapter;

    public static AlbumListFragment newInstance(String genreCode) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GENRE, genreCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_ALBUMS);
        // The application context lives as long as the process, so the toasts in removeAlbum can
        // use it even after the fragment leaves its activity.
        mApp = (MusicApp) context.getApplicationContext();
    }

    public String getGenreCode() {
        // Requires creation through newInstance; without arguments getArguments returns null.
        return getArguments().getString(ARG_GENRE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_albums));
        refresh();
    }

    @Override
    public void refresh() {
        setListShown(false);
        // Read on the main thread before the task starts, so the background code uses only the
        // captured string.
        final String genre = getGenreCode();
        new AsyncTask<Void, Void, ArrayList<Album>>() {
            @Override
            protected ArrayList<Album> doInBackground(Void... params) {
                try {
                    // Any failure is logged and becomes an empty list, so the user sees the
                    // no_albums text instead of an error.
                    return new ArrayList<>(Tag.getTopAlbums(genre, Const.LASTFM_API_KEY));
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Album> albums) {
                // The fetch can finish after the fragment is removed; getActivity would then be
                // null for the adapter.
                if (!isAdded())
                    return;
                // A new adapter on each refresh; mAdapter always holds the one set last, which the
                // long-press handler reads.
                mAdapter = new SearchAlbumListAdapter(getActivity(), R.layout.row_album, albums);
                mAdapter.setOnItemClickListener(new SearchAlbumListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int pos, Album item) {
                        Intent intent = new Intent(getActivity(), Search.class);
                        // The search query is the artist, a space, then the album name; artist "A"
                        // and album "B" give "A B".
                        intent.putExtra("query", item.getArtist() + " " + item.getName());
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(int pos) {
                        removeAlbum(mAdapter.getItem(pos));
                    }
                });
                setListAdapter(mAdapter);
            }
        }.execute();
    }

    private void removeAlbum(final Album album) {
        Session session = mApp.getLastFMSession();
        // Without a Last.fm session nothing is sent and the user is asked to sign in.
        if (session == null) {
            Toast.makeText(mApp, R.string.lastfm_sign_in_first, Toast.LENGTH_SHORT).show();
            return;
        }
        new LastFMRemoveAlbumTask(session) {
            @Override
            protected void onPostExecute(Result result) {
                super.onPostExecute(result);
                // A null result means no response and shows no_connection; an unsuccessful result
                // shows Last.fm's error message in a long toast.
                if (result != null && result.isSuccessful()) {
                    mAdapter.remove(album);
                    Toast.makeText(mApp, mApp.getString(R.string.album_removed, album.getName()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mApp, result != null ? result.getErrorMessage() : mApp.getString(R.string.no_connection),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute(album.getArtist(), album.getName());
    }
}
