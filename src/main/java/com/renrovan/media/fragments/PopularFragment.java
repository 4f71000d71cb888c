package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.adapters.TopTrackListAdapter;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tasks.FindTrackUrlTask;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import de.umass.lastfm.Chart;
import de.umass.lastfm.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Last.fm's popular tracks: the chart (top_overall), or the top tracks of one random favourite
 * genre (top_random_genre) or of all favourite genres (top_favorite_genre); the chart too when
 * no genre is chosen. A tapped track's stream is found, then it plays.
 */
public class PopularFragment extends BaseListFragment {

    private MusicApp mApp;
    private TopTrackListAdapter mAdapter;

    public static PopularFragment newInstance() {
        return new PopularFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_POPULAR);
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_tracks));
        refresh();
    }

    @Override
    public void refresh() {
        setListShown(false);
        final List<String> genres = new ArrayList<>(mApp.getFavoriteGenreList());
        final boolean overall = mApp.getIsTopOverall();
        final boolean byFavorite = mApp.getIsTopByFavoriteGenre();
        final boolean byRandom = mApp.getIsTopByRandomGenre();
        new AsyncTask<Void, Void, ArrayList<Track>>() {
            @Override
            protected ArrayList<Track> doInBackground(Void... params) {
                ArrayList<Track> tracks = new ArrayList<>();
                try {
                    for (de.umass.lastfm.Track track : loadTopTracks(genres, overall, byFavorite, byRandom)) {
                        tracks.add(new Track(track));
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
                return tracks;
            }

            @Override
            protected void onPostExecute(ArrayList<Track> tracks) {
                if (!isAdded())
                    return;
                mAdapter = new TopTrackListAdapter(getActivity(), R.layout.row_top_track, tracks);
                mAdapter.setOnItemClickListener(new TopTrackListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, Track track) {
                        playTrack(position, track);
                    }

                    @Override
                    public void onItemLongClick(int position, Track track) {
                    }
                });
                setListAdapter(mAdapter);
            }
        }.execute();
    }

    static Collection<de.umass.lastfm.Track> loadTopTracks(List<String> genres, boolean overall,
                                                          boolean byFavorite, boolean byRandom) {
        if (!overall && genres.size() > 0) {
            if (byFavorite) {
                List<de.umass.lastfm.Track> tracks = new ArrayList<>();
                Set<String> names = new HashSet<>();
                for (String genre : genres) {
                    for (de.umass.lastfm.Track track : Tag.getTopTracks(genre, Const.LASTFM_API_KEY)) {
                        if (names.add(track.getArtist() + " - " + track.getName()))
                            tracks.add(track);
                    }
                }
                return tracks;
            } else if (byRandom) {
                return Tag.getTopTracks(genres.get(new Random().nextInt(genres.size())), Const.LASTFM_API_KEY);
            }
        }
        return Chart.getTopTracks(Const.LASTFM_API_KEY).getPageResults();
    }

    private void playTrack(final int position, final Track track) {
        if (track.getURL() != null) {
            mApp.setCurrentPlayFragment(this);
            mAdapter.play(track);
            return;
        }
        mAdapter.setProgressBar(position);
        FindTrackUrlTask task = new FindTrackUrlTask(mApp);
        task.setOnResultListener(new FindTrackUrlTask.OnResultListener() {
            @Override
            public void onComplete(String url) {
                if (url != null) {
                    mApp.setCurrentPlayFragment(PopularFragment.this);
                    mAdapter.play(track);
                } else {
                    mAdapter.clearProgressBar();
                    showTrackNotFound(mApp, track);
                }
            }
        });
        task.execute(track);
    }

    /**
     * Tells that no stream was found, unless the show_track_not_found setting is off.
     */
    static void showTrackNotFound(MusicApp app, Track track) {
        if (SettingsManager.isValue(app, SettingsManager.TAG_SHOW_TRACK_NOT_FOUND_MSG))
            Toast.makeText(app, app.getString(R.string.track_not_found,
                    track.getArtist() + " - " + track.getName()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPlayerState(int status) {
        if (mAdapter == null)
            return;
        switch (status) {
            case MusicService.STATUS_LOADING:
                mAdapter.setProgressBar(mAdapter.getPosition(mAdapter.getSelectedTrack()));
                break;
            case MusicService.STATUS_PLAYING:
                mAdapter.clearProgressBar();
                mAdapter.setPlayStatus();
                break;
            case MusicService.STATUS_PAUSED:
                mAdapter.pause();
                break;
            case MusicService.STATUS_COMPLETED:
                mAdapter.playNext();
                break;
            case MusicService.STATUS_ERROR:
                mAdapter.clearProgressBar();
                break;
        }
    }
}
