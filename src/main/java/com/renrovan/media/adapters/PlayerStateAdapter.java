package com.renrovan.media.adapters;

import com.renrovan.media.player.MusicService;

/**
 * A track list adapter that shows the player's state: the loading row's spinner, playing or paused.
 */
public interface PlayerStateAdapter {

    void setProgressBar(int position);

    void clearProgressBar();

    void setPlayStatus();

    void pause();

    void playNext();

    /**
     * Passes the player's state (MusicService.STATUS_*) to the adapter; loadingPosition is the row
     * that shows the spinner while the track loads.
     */
    static void onPlayerState(PlayerStateAdapter adapter, int loadingPosition, int status) {
        switch (status) {
            case MusicService.STATUS_LOADING:
                adapter.setProgressBar(loadingPosition);
                break;
            case MusicService.STATUS_PLAYING:
                adapter.clearProgressBar();
                adapter.setPlayStatus();
                break;
            case MusicService.STATUS_PAUSED:
                adapter.pause();
                break;
            case MusicService.STATUS_COMPLETED:
                adapter.playNext();
                break;
            case MusicService.STATUS_ERROR:
                adapter.clearProgressBar();
                break;
        }
    }
}
