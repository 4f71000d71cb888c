/*
 * Plays one radio stream at a time. PLAY reads the station URL from MusicApp, releases any earlier
 * player and prepares a new one asynchronously; the stream starts only in onPrepared, after audio
 * focus is requested. stop() is the one teardown, used before each play, on errors, on a permanent
 * focus loss and on destroy, and it also gives up focus. State changes go out through
 * MusicService.sendState.
 */
package com.renrovan.media.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.renrovan.media.tools.Logger;
import com.renrovan.media.ui.MusicApp;

/**
 * The radio service: PLAY plays the station MusicApp.getRadio() names by its stream URL, STOP stops
 * it, EXIT ends the service. Its state reaches the screen as MusicService's (ACTION_STATE).
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public static final String ACTION_PLAY = "com.renrovan.radio.action.PLAY";
    public static final String ACTION_STOP = "com.renrovan.radio.action.STOP";
    public static final String ACTION_EXIT = "com.renrovan.radio.action.EXIT";

    /**
     * Non-null only between play and stop; onAudioFocusChange uses this to tell whether a stream
     * is running.
     */
    private MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action (which becomes the string "null") matches no action and
        // does nothing.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(ACTION_PLAY)) {
            play(((MusicApp) getApplication()).getRadio().getURL());
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_EXIT)) {
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String url) {
        // Releasing the old player first makes a second PLAY switch stations instead of playing
        // two streams.
        stop();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        // LOADING goes out first; PLAYING follows from onPrepared, or ERROR from onError.
        MusicService.sendState(this, MusicService.STATUS_LOADING);
        try {
            mPlayer.setDataSource(this, Uri.parse(url));
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            Logger.debug(this, ex);
            // A data source failure takes the same path as a playback error: stop, then ERROR.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Focus is requested only once the stream is ready, so other audio keeps playing while it
        // buffers.
        player.start();
        MusicService.sendState(this, MusicService.STATUS_PLAYING);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stop();
        MusicService.sendState(this, MusicService.STATUS_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not go on to a completion
        // callback.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss stops the radio, and the screen is then told PAUSED; transient
        // losses are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mPlayer != null) {
            stop();
            MusicService.sendState(this, MusicService.STATUS_PAUSED);
        }
    }

    private void stop() {
        // With no player this does nothing, so a repeated call has no effect; focus is abandoned
        // only when a player was released.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player and the focus if the service ends while a stream plays.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
