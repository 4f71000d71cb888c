/*
 * Carries one video's id, title and thumbnail URL through the intent extras written by newIntent.
 * onCreate rebuilds a VideoEntry from them, and getCurrentVideo exposes it to code that holds the
 * activity.
 */
package com.renrovan.media.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.tools.VideoEntry;

/**
 * One video and the videos related to it (YoutubeRelatedVideoListFragment).
 */
public class YoutubeVideoActivity extends BaseYoutubeActivity {

    private VideoEntry mVideo;

    /**
     * The three extra keys here must match the ones onCreate reads.
     */
    public static Intent newIntent(Context context, VideoEntry video) {
        return new Intent(context, YoutubeVideoActivity.class)
                .putExtra("video_id", video.getId())
                .putExtra("video_title", video.getTitle())
                .putExtra("video_thumb", video.getThumbUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Built before setContentView, so anything created while the layout inflates can already
        // read it through getCurrentVideo.
        mVideo = new VideoEntry(intent.getStringExtra("video_id"), intent.getStringExtra("video_title"),
                intent.getStringExtra("video_thumb"));
        setContentView(R.layout.activity_youtube_video);
    }

    public VideoEntry getCurrentVideo() {
        return mVideo;
    }
}
