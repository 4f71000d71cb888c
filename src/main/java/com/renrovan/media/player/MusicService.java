package com.renrovan.media.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service; the screens command it with intents. Playback comes with the player jobs.
 */
public class MusicService extends Service {

    public static final String ACTION_EXIT = "com.renrovan.media.player.action.EXIT";

    /** Local broadcast of the player's state to the screen that started the track. */
    public static final String ACTION_STATE = "com.renrovan.media.player.action.STATE";
    public static final String EXTRA_STATUS = "status";
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_PLAYING = 6;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXIT.equals(intent.getAction())) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
