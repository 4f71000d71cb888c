package com.renrovan.media.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.tasks.LastFMScrobbleTrackTask;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.StoreList;
import com.renrovan.media.tools.Track;
import com.renrovan.media.tools.WidgetData;
import com.renrovan.media.tools.downloader.DownloadListener;
import com.renrovan.media.tools.downloader.DownloadStatus;
import com.renrovan.media.tools.downloader.DownloadTask;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.MusicAppWidget;
import com.vk.ex.VKApi;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The player service; the screens and the widget command it with intents. It plays one track at
 * a time with a MediaPlayer, reports its state to the screen that started the track
 * (ACTION_STATE) and to the home-screen widget, records played tracks in the history, scrobbles
 * them to Last.fm, shows them on the user's VK page when vk_broadcast is on and downloads tracks.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /** Plays the stream in the data URI; extras track_name, track_artist, track_image. */
    public static final String ACTION_URL = "com.renrovan.media.player.action.URL";
    /** Plays the local file (or other URI) in the data; extras track_name, track_artist. */
    public static final String ACTION_START = "com.renrovan.media.player.action.START";
    public static final String ACTION_PLAY = "com.renrovan.media.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.renrovan.media.player.action.PAUSE";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.renrovan.media.player.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP = "com.renrovan.media.player.action.SKIP";
    public static final String ACTION_REWIND = "com.renrovan.media.player.action.REWIND";
    /** Extras track_uri, and optionally track_name (the file name) and is_video. */
    public static final String ACTION_DOWNLOAD = "com.renrovan.media.player.action.DOWNLOAD";
    public static final String ACTION_GIVE_UP_AUDIO_FOCUS = "com.renrovan.media.player.action.GIVE_UP_AUDIO_FOCUS";
    public static final String ACTION_EXIT = "com.renrovan.media.player.action.EXIT";
    /** Local broadcast from the widget; the service answers with MusicAppWidget.updateWidget. */
    public static final String ACTION_UPDATE_WIDGET = "com.renrovan.media.player.action.UPDATE_WIDGET";

    /** Local broadcast of the player's state to the screen that started the track. */
    public static final String ACTION_STATE = "com.renrovan.media.player.action.STATE";
    public static final String EXTRA_STATUS = "status";
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_PLAYING = 6;

    /** The widget's statuses beside STATUS_PAUSED and STATUS_PLAYING: a new title, and idle. */
    public static final int WIDGET_TITLE = 7;
    public static final int WIDGET_IDLE = 8;

    private MusicApp mApp;
    private MediaPlayer mPlayer;
    private Equalizer mEqualizer;
    private boolean mIsPrepared;
    private boolean mIsScrobbled;
    private String mURI;
    private String mName = "";
    private String mArtist = "";
    private int mWidgetStatus = WIDGET_IDLE;
    private Bitmap mLogo;
    /** "Artist - Title" of each URI played, so that a download of it gets that name. */
    private final Map<String, String> mTitles = new HashMap<>();
    private final Handler mHandler = new Handler();

    private final Runnable mScrobble = new Runnable() {
        @Override
        public void run() {
            mIsScrobbled = true;
            if (mApp.getLastFMSession() != null) {
                new LastFMScrobbleTrackTask(mApp.getLastFMSession()).execute(mArtist, mName);
            }
        }
    };

    private final BroadcastReceiver mWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWidget(mWidgetStatus);
        }
    };

    /** Sends the player's state (STATUS_*) to the screen that started the track. */
    static void sendState(Context context, int status) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_STATE).putExtra(EXTRA_STATUS, status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (MusicApp) getApplication();
        mLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        LocalBroadcastManager.getInstance(this).registerReceiver(mWidgetReceiver,
                new IntentFilter(ACTION_UPDATE_WIDGET));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(ACTION_URL) || action.equals(ACTION_START)) {
            play(intent.getData(), intent.getStringExtra("track_name"), intent.getStringExtra("track_artist"));
        } else if (action.equals(ACTION_PLAY)) {
            resume();
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
            if (mIsPrepared && mPlayer.isPlaying())
                pause();
            else
                resume();
        } else if (action.equals(ACTION_SKIP)) {
            // The screen that started the track moves on to its next one, as at a track's end.
            sendState(this, STATUS_COMPLETED);
        } else if (action.equals(ACTION_REWIND)) {
            if (mIsPrepared)
                mPlayer.seekTo(0);
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent);
        } else if (action.equals(ACTION_GIVE_UP_AUDIO_FOCUS)) {
            pause();
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        } else if (action.equals(ACTION_EXIT)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        updateWidget(WIDGET_IDLE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWidgetReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void play(Uri uri, String name, String artist) {
        release();
        mURI = String.valueOf(uri);
        mName = name == null ? "" : name;
        mArtist = artist == null ? "" : artist;
        mTitles.put(mURI, mArtist + " - " + mName);
        mIsScrobbled = false;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        updateWidget(WIDGET_TITLE);
        sendState(this, STATUS_LOADING);
        try {
            mPlayer.setDataSource(this, uri);
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            Logger.debug(this, ex);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mIsPrepared = true;
        if (mApp.getIsEqualizerEnabled())
            applyEqualizer();
        mApp.putTrackToHistory(new Track(mArtist, mName));
        mApp.saveHistoryList();
        if (mApp.isSyncVK() && mApp.isSendBroadcastToVK())
            broadcastToVK();
        resume();
    }

    /**
     * Shows the track on the user's VK page: audio.setBroadcast takes VK's own copy of it, which
     * VK's audio search finds.
     */
    private void broadcastToVK() {
        new VKRequest("audio.search", VKUtil.paramsFrom("q", mArtist + " " + mName, "count", 1))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                        if (items.length() > 0) {
                            VKApiAudio audio = new VKApiAudio().parse(items.optJSONObject(0));
                            VKApi.audios().setBroadcast(VKUtil.paramsFrom("audio", audio.owner_id + "_" + audio.id))
                                    .executeWithListener(new VKRequest.VKRequestListener() {
                                    });
                        }
                    }
                });
    }

    private void resume() {
        if (mIsPrepared && !mPlayer.isPlaying()) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mPlayer.start();
            // A track is scrobbled once it has played for the scrobble interval.
            if (!mIsScrobbled)
                mHandler.postDelayed(mScrobble,
                        Math.max(0, mApp.getLastfmScrobbleTimeInterval() - mPlayer.getCurrentPosition()));
            sendState(this, STATUS_PLAYING);
            updateWidget(STATUS_PLAYING);
        }
    }

    /** An ended track is paused too, so the screen's next tap on it sends PLAY. */
    private void pause() {
        if (mIsPrepared) {
            if (mPlayer.isPlaying())
                mPlayer.pause();
            mHandler.removeCallbacks(mScrobble);
            sendState(this, STATUS_PAUSED);
            updateWidget(STATUS_PAUSED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        mHandler.removeCallbacks(mScrobble);
        updateWidget(STATUS_PAUSED);
        sendState(this, STATUS_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        release();
        updateWidget(WIDGET_IDLE);
        sendState(this, STATUS_ERROR);
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            pause();
    }

    /**
     * The chosen preset is looked up by the name the equalizer dialog stored, since this device's
     * preset list may differ from the dialog's; else it is taken by its position.
     */
    private void applyEqualizer() {
        try {
            mEqualizer = new Equalizer(0, mPlayer.getAudioSessionId());
            short preset = (short) mApp.getEqualizerPreset();
            for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
                if (mEqualizer.getPresetName(i).equals(mApp.getEqualizerSettings()))
                    preset = i;
            }
            mEqualizer.usePreset(preset);
            mEqualizer.setEnabled(true);
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    private void release() {
        mHandler.removeCallbacks(mScrobble);
        mIsPrepared = false;
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void updateWidget(int status) {
        mWidgetStatus = status;
        Intent data = new Intent();
        data.putExtra("track_name", mName);
        data.putExtra("track_artist", mArtist);
        data.putExtra("status", status);
        data.putExtra("track_uri", mURI);
        MusicAppWidget.updateWidget(this, mLogo, new WidgetData(data));
    }

    /**
     * A track goes to the downloads folder as "Artist - Title.mp3" (the name the screens check
     * before they ask to overwrite), a video under its given name to the video folder. Finished
     * tracks are listed in the downloads playlist.
     */
    private void download(Intent intent) {
        final String uri = intent.getStringExtra("track_uri");
        if (uri == null)
            return;
        final boolean isVideo = intent.getBooleanExtra("is_video", false);
        String name = intent.getStringExtra("track_name");
        if (name == null)
            name = mTitles.containsKey(uri) ? mTitles.get(uri) + ".mp3" : Uri.parse(uri).getLastPathSegment();
        File file = new File((isVideo ? mApp.getDownloadsVideoPath() : mApp.getDownloadsPath())
                + File.separator + name);
        new DownloadTask(uri, file, new DownloadListener<String, DownloadTask>() {
            @Override
            public void onAdd(DownloadTask task) {
                show(R.string.download_started, task);
            }

            @Override
            public void onStop(DownloadTask task) {
                if (task.getStatus() == DownloadStatus.STATUS_FINISHED && !isVideo) {
                    StoreList playlist = new StoreList();
                    playlist.load(mApp.getDownloadsPlaylistPath());
                    playlist.put(task.getFile().getAbsolutePath());
                    playlist.flush(mApp.getDownloadsPlaylistPath(), MusicService.this);
                }
                show(task.getStatus() == DownloadStatus.STATUS_FINISHED
                        ? R.string.download_finished : R.string.download_failed, task);
            }
        }).start();
    }

    private void show(int message, DownloadTask task) {
        Toast.makeText(this, getString(message, task.getFile().getName()), Toast.LENGTH_SHORT).show();
    }
}
