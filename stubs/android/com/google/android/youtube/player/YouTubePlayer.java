// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
// this project. It is not the real library: nothing is fetched or rendered. The player only
// keeps its state and calls its listeners synchronously, on the caller's thread.
package com.google.android.youtube.player;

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

    private String videoId;
    private boolean playing;
    /** Nothing plays, so the position stays where load or cue put it and the duration is 0. */
    private int positionMillis;
    private boolean fullscreen;
    private int fullscreenControlFlags;
    private boolean showFullscreenButton = true;
    private boolean released;
    private PlaybackEventListener playbackEventListener;
    private OnFullscreenListener fullscreenListener;

    YouTubePlayer() {
    }

    /** Loads the video and starts it: onPlaying. */
    public void loadVideo(String videoId) {
        if (released) {
            return;
        }
        this.videoId = videoId;
        positionMillis = 0;
        playing = true;
        if (playbackEventListener != null) {
            playbackEventListener.onPlaying();
        }
    }

    /** Cues the video without starting it; a video that was playing stops: onStopped. */
    public void cueVideo(String videoId) {
        if (released) {
            return;
        }
        boolean wasPlaying = playing;
        this.videoId = videoId;
        positionMillis = 0;
        playing = false;
        if (wasPlaying && playbackEventListener != null) {
            playbackEventListener.onStopped();
        }
    }

    /** Starts the loaded or cued video: onPlaying. Does nothing without a video. */
    public void play() {
        if (released || playing || videoId == null) {
            return;
        }
        playing = true;
        if (playbackEventListener != null) {
            playbackEventListener.onPlaying();
        }
    }

    /** Pauses a playing video: onPaused. */
    public void pause() {
        if (released || !playing) {
            return;
        }
        playing = false;
        if (playbackEventListener != null) {
            playbackEventListener.onPaused();
        }
    }

    /** Drops the video and the listeners, calling none of them; later calls do nothing. */
    public void release() {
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
        return positionMillis;
    }

    public int getDurationMillis() {
        return 0;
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
