package com.renrovan.media.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's plain fragments. The name tells the player which screen started playback.
 */
public class BaseFragment extends Fragment {

    public String getFragmentName() {
        return getClass().getSimpleName();
    }

    /**
     * Loads the screen's content again.
     */
    public void refresh() {
    }

    /**
     * The player's state (MusicService.STATUS_*) for the track this screen started.
     */
    public void onPlayerState(int status) {
    }
}
