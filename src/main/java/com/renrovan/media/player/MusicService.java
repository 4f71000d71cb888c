package com.renrovan.media.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service; the screens command it with intents. Playback comes with the player jobs.
 */
public class MusicService extends Service {

    public static final String ACTION_EXIT = "com.renrovan.media.player.action.EXIT";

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
