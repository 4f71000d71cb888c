// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
// this project. It is not the real library: nothing is rendered. A loaded or cued video is looked
// up, on the caller's thread, with the Data API (videos, part=contentDetails) for its length and
// region restriction; a video that is unknown or blocked in this country stops at once, any other
// one plays on the main looper's clock and stops at its end. Listeners are called on the caller's
// thread.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubePlayer {

    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String developerKey;
    private String videoId;
    private boolean playing;
    /** The position when playing last started or stopped, and the clock at that start. */
    private int positionMillis;
    private long startedAt;
    /** The video's length; -1 when the video can't be played. */
    private int durationMillis = -1;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            positionMillis = durationMillis;
            stop();
        }
    };
    private boolean fullscreen;
    private int fullscreenControlFlags;
    private boolean showFullscreenButton = true;
    private boolean released;
    private PlaybackEventListener playbackEventListener;
    private OnFullscreenListener fullscreenListener;

    YouTubePlayer(String developerKey) {
        this.developerKey = developerKey;
    }

    /** Loads the video and starts it: onPlaying, or onStopped at once if it can't be played. */
    public void loadVideo(String videoId) {
        if (released) {
            return;
        }
        open(videoId);
        if (durationMillis < 0) {
            stop();
        } else {
            play();
        }
    }

    /** Cues the video without starting it; a video that was playing stops: onStopped. */
    public void cueVideo(String videoId) {
        if (released) {
            return;
        }
        boolean wasPlaying = playing;
        open(videoId);
        if (wasPlaying && playbackEventListener != null) {
            playbackEventListener.onStopped();
        }
    }

    private void open(String videoId) {
        MAIN.removeCallbacks(end);
        this.videoId = videoId;
        positionMillis = 0;
        playing = false;
        durationMillis = lookUp(videoId);
    }

    /** Starts the loaded or cued video: onPlaying. Does nothing without a playable video. */
    public void play() {
        if (released || playing || videoId == null || durationMillis < 0) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        MAIN.postDelayed(end, durationMillis - positionMillis);
        if (playbackEventListener != null) {
            playbackEventListener.onPlaying();
        }
    }

    /** Pauses a playing video: onPaused. */
    public void pause() {
        if (released || !playing) {
            return;
        }
        positionMillis = getCurrentTimeMillis();
        playing = false;
        MAIN.removeCallbacks(end);
        if (playbackEventListener != null) {
            playbackEventListener.onPaused();
        }
    }

    private void stop() {
        playing = false;
        MAIN.removeCallbacks(end);
        if (playbackEventListener != null) {
            playbackEventListener.onStopped();
        }
    }

    /**
     * The video's length in ms from its ISO 8601 duration, or -1 when the service doesn't know
     * the video or blocks it in this device's country.
     */
    private int lookUp(String videoId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "https://www.googleapis.com/youtube/v3/videos?part=contentDetails&id=" + videoId
                            + "&key=" + developerKey).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray items = new JSONObject(body.toString("UTF-8")).getJSONArray("items");
            if (items.length() == 0) {
                return -1;
            }
            JSONObject details = items.getJSONObject(0).getJSONObject("contentDetails");
            JSONObject restriction = details.optJSONObject("regionRestriction");
            JSONArray blocked = restriction == null ? null : restriction.optJSONArray("blocked");
            for (int i = 0; blocked != null && i < blocked.length(); i++) {
                if (blocked.getString(i).equals(Locale.getDefault().getCountry())) {
                    return -1;
                }
            }
            Matcher m = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(details.getString("duration"));
            if (!m.matches()) {
                return -1;
            }
            int seconds = 0;
            for (int i = 1; i <= 3; i++) {
                seconds = seconds * 60 + (m.group(i) == null ? 0 : Integer.parseInt(m.group(i)));
            }
            return seconds * 1000;
        } catch (Exception ex) {
            return -1;
        }
    }

    /** Drops the video and the listeners, calling none of them; later calls do nothing. */
    public void release() {
        MAIN.removeCallbacks(end);
        released = true;
        playing = false;
        videoId = null;
        playbackEventListener = null;
        fullscreenListener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentTimeMillis() {
        return playing ? positionMillis + (int) (SystemClock.uptimeMillis() - startedAt) : positionMillis;
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    /** Calls onFullscreen when the state changes. */
    public void setFullscreen(boolean fullscreen) {
        if (released || this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(fullscreen);
        }
    }

    public void addFullscreenControlFlag(int flag) {
        fullscreenControlFlags |= flag;
    }

    public void setShowFullscreenButton(boolean show) {
        showFullscreenButton = show;
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        if (!released) {
            playbackEventListener = listener;
        }
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        if (!released) {
            fullscreenListener = listener;
        }
    }
}
