package com.renrovan.media.fragments;

import android.support.v4.app.ListFragment;

import com.renrovan.media.adapters.PlayerStateAdapter;
import com.renrovan.media.tasks.FindTrackUrlTask;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MusicApp;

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
