package com.renrovan.media.fragments;

import android.support.v4.app.ListFragment;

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
}
