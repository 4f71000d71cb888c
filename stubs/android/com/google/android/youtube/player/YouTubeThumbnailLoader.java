// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
// this project. It is not the real library: setVideo reports success at once and leaves the
// view's image as it is.
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    /** The code names no value; this stand-in never reports an error. */
    public enum ErrorReason {
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    /** Calls onThumbnailLoaded(view, videoId) synchronously; nothing after release. */
    public void setVideo(String videoId) {
        if (!released && listener != null) {
            listener.onThumbnailLoaded(view, videoId);
        }
    }

    /** Detaches this loader from its view, so the view may be initialized again. */
    public void release() {
        released = true;
        listener = null;
        if (view.loader == this) {
            view.loader = null;
        }
    }
}
