// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
// this project. It is not the real library: no thumbnail is ever fetched.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The view's one loader; null before initialization finishes and after the loader is released. */
    YouTubeThumbnailLoader loader;
    private boolean initializing;

    /** Used by layout inflation. */
    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls listener.onInitializationSuccess(this, a new loader) on the main thread. A view that
     * has a loader, or is already initializing, ignores the call.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        if (loader != null || initializing) {
            return;
        }
        initializing = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                initializing = false;
                loader = new YouTubeThumbnailLoader(YouTubeThumbnailView.this);
                listener.onInitializationSuccess(YouTubeThumbnailView.this, loader);
            }
        });
    }
}
