/*
 * Lists the recent Last.fm tracks of the user named in the arguments and plays one on tap. refresh
 * loads them through LastFMTracksTask into the adapter; a tap stores its row in mPlayingPosition
 * and goes through findAndPlay, and onPlayerState passes that stored row to PlayerStateAdapter so
 * the spinner and play state land on the tapped row. Long presses do nothing.
 */
package com.renrovan.media.fragments;

import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.adapters.LastFMFriendTrackPlaylistAdapter;
import com.renrovan.media.adapters.PlayerStateAdapter;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MusicApp;

import de.umass.lastfm.User;

import java.util.ArrayList;

/**
 * A Last.fm friend's recent tracks in LastFMFriendMusic. A tapped track plays once its stream is
 * found.
 */
public class LastFMFriendTrackPlaylistFragment extends BaseListFragment {

    private MusicApp mApp;
    private LastFMFriendTrackPlaylistAdapter mAdapter;
    /**
     * -1 until a track is tapped; only playTrack sets it, and refresh does not reset it.
     */
    private int mPlayingPosition = -1;

    public static LastFMFriendTrackPlaylistFragment newInstance(String name) {
        LastFMFriendTrackPlaylistFragment fragment = new LastFMFriendTrackPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Taken from the activity before refresh, since taps need it for findAndPlay.
        mApp = (MusicApp) getActivity().getApplication();
        mAdapter = new LastFMFriendTrackPlaylistAdapter(getActivity(), R.layout.row_track);
        mAdapter.setOnItemClickListener(new LastFMFriendTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Track track) {
                playTrack(position, track);
            }

            @Override
            public void onItemLongClick(int position, Track track) {
            }
        });
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.no_tracks));
        refresh();
    }

    @Override
    public void refresh() {
        setListShown(false);
        final String name = getArguments().getString("name");
        new LastFMTracksTask() {
            @Override
            protected Iterable<de.umass.lastfm.Track> load() {
                return User.getRecentTracks(name, Const.LASTFM_API_KEY);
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

    private void playTrack(final int position, final Track track) {
        // Stored before the stream lookup, so player states that arrive during or after it refer
        // to this row.
        mPlayingPosition = position;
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
        PlayerStateAdapter.onPlayerState(mAdapter, mPlayingPosition, status);
    }
}
