/*
 * Shows the loved tracks of the Last.fm user stored in the app, plays one on tap and unloves one
 * on long press. onActivityCreated sets up a FavoriteTrackListAdapter and loads only when Last.fm
 * sync is on and a username is stored; refresh fills the adapter through LastFMTracksTask. Taps go
 * through findAndPlay, which finds a missing stream URL first, and later player states come back
 * through onPlayerState to update the selected row.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.adapters.FavoriteTrackListAdapter;
import com.renrovan.media.adapters.PlayerStateAdapter;
import com.renrovan.media.tasks.LastFMUnloveTrackTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import de.umass.lastfm.Session;
import de.umass.lastfm.User;

import java.util.ArrayList;

/**
 * The signed-in Last.fm user's loved tracks, newest first. A tap plays the track once its stream
 * is found; a long press unloves it.
 */
public class FavoriteFragment extends BaseListFragment {

    private MusicApp mApp;
    private FavoriteTrackListAdapter mAdapter;

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_FAVORITE);
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set even when the user is signed out, so the list exists and shows the
        // sign-in text as its empty view.
        mAdapter = new FavoriteTrackListAdapter(getActivity(), R.layout.row_track);
        mAdapter.setOnItemClickListener(new FavoriteTrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Track track) {
                playTrack(position, track);
            }

            @Override
            public void onItemLongClick(int position) {
                unlove(mAdapter.getItem(position));
            }
        });
        setListAdapter(mAdapter);
        // A username of length 0 counts as signed out, just as sync being off does; either way
        // nothing is loaded.
        if (!mApp.isSyncLastFM() || mApp.getLastFMUsername().length() == 0) {
            setEmptyText(getString(R.string.lastfm_sign_in_first));
            return;
        }
        setEmptyText(getString(R.string.no_tracks));
        refresh();
    }

    @Override
    public void refresh() {
        setListShown(false);
        final String user = mApp.getLastFMUsername();
        new LastFMTracksTask() {
            @Override
            protected Iterable<de.umass.lastfm.Track> load() {
                return User.getLovedTracks(user, Const.LASTFM_API_KEY);
            }

            @Override
            protected void onLoaded(ArrayList<Track> tracks) {
                // Cleared before adding, so a refresh replaces the rows instead of appending to
                // them.
                mAdapter.clear();
                mAdapter.addAll(tracks);
                setListShown(true);
            }
        }.execute();
    }

    private void unlove(final Track track) {
        // Unloving needs an authenticated session, not just a stored username.
        Session session = mApp.getLastFMSession();
        if (session == null) {
            Toast.makeText(mApp, R.string.lastfm_sign_in_first, Toast.LENGTH_SHORT).show();
            return;
        }
        LastFMUnloveTrackTask task = new LastFMUnloveTrackTask(session);
        task.setOnUnloveListener(new LastFMUnloveTrackTask.UnloveEvent() {
            @Override
            public void onSuccess() {
                // The row is removed only after Last.fm confirms; a failure leaves it and shows
                // the exception's message.
                mAdapter.remove(track);
            }

            @Override
            public void onFail(Exception ex) {
                Toast.makeText(mApp, Tools.getExceptionMessage(ex), Toast.LENGTH_LONG).show();
            }
        });
        // The task takes the artist first, then the track name.
        task.execute(track.getArtist(), track.getName());
    }

    private void playTrack(final int position, final Track track) {
        findAndPlay(mApp, mAdapter, position, track, new Runnable() {
            @Override
            public void run() {
                // Runs only once the stream URL is known, whether it was already set or found by
                // FindTrackUrlTask.
                mAdapter.play(track);
            }
        });
    }

    @Override
    public void onPlayerState(int status) {
        // The loading row is looked up each time from the adapter's selected track, so this
        // fragment keeps no position of its own.
        PlayerStateAdapter.onPlayerState(mAdapter, mAdapter.getPosition(mAdapter.getSelectedTrack()), status);
    }
}
