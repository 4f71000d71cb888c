package com.renrovan.media.fragments;

import android.support.v4.app.ListFragment;

import com.renrovan.media.adapters.PlayerStateAdapter;
import com.renrovan.media.tasks.FindTrackUrlTask;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MusicApp;

import java.util.ArrayList;

/**
 * Base of the app's list fragments. The name tells the player which screen started playback.
 */
public class BaseListFragment extends ListFragment {

    public String getFragmentName() {
        return getClass().getSimpleName();
    }

    /**
     * Loads the list again.
     */
    public void refresh() {
    }

    /**
     * Loads Last.fm tracks off the main thread as the app's Tracks (none when the call fails) and
     * hands them to onLoaded while the fragment is still shown.
     */
    protected abstract class LastFMTracksTask extends AsyncTask<Void, Void, ArrayList<Track>> {

        protected abstract Iterable<de.umass.lastfm.Track> load();

        protected abstract void onLoaded(ArrayList<Track> tracks);

        @Override
        protected ArrayList<Track> doInBackground(Void... params) {
            ArrayList<Track> tracks = new ArrayList<>();
            try {
                for (de.umass.lastfm.Track track : load()) {
                    tracks.add(new Track(track));
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
            return tracks;
        }

        @Override
        protected void onPostExecute(ArrayList<Track> tracks) {
            if (isAdded())
                onLoaded(tracks);
        }
    }

    /**
     * The player's state (MusicService.STATUS_*) for the track this screen started.
     */
    public void onPlayerState(int status) {
    }

    /**
     * Plays a track whose stream is known; else finds its stream (FindTrackUrlTask) with the row's
     * spinner shown, then plays it, or clears the spinner and tells that none was found.
     */
    void findAndPlay(final MusicApp app, final PlayerStateAdapter adapter, int position,
                     final Track track, final Runnable play) {
        if (track.getURL() != null) {
            app.setCurrentPlayFragment(this);
            play.run();
            return;
        }
        adapter.setProgressBar(position);
        FindTrackUrlTask task = new FindTrackUrlTask(app);
        task.setOnResultListener(new FindTrackUrlTask.OnResultListener() {
            @Override
            public void onComplete(String url) {
                if (url != null) {
                    app.setCurrentPlayFragment(BaseListFragment.this);
                    play.run();
                } else {
                    adapter.clearProgressBar();
                    PopularFragment.showTrackNotFound(app, track);
                }
            }
        });
        task.execute(track);
    }
}
