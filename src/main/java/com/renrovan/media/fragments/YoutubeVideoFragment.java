package com.renrovan.media.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.renrovan.media.R;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.VideoEntry;
import com.renrovan.media.ui.BaseYoutubeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment containing a Youtube player.
 */
public final class YoutubeVideoFragment extends YouTubePlayerSupportFragment implements
        YouTubePlayer.OnInitializedListener
{
    private VideoEntry video;
    private YouTubePlayer player;
    private boolean mIsFullScreen;
    private long mLoadVideoTime;

    OnYoutubeVideoListener onYoutubeVideoListener;
    
    public static YoutubeVideoFragment newInstance()
    {
        return new YoutubeVideoFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initialize("YOUR_YOUTUBE_API_KEY", this);
        aq = new AQuery(getContext());
    }

    @Override
    public void onDestroy()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    public void setCurrentFullscreenState(boolean state) {
        mIsFullScreen = state;
    }

    public void toggleFullscreen() {
        mIsFullScreen = !mIsFullScreen;
        if (player != null) {
            player.setFullscreen(mIsFullScreen);
        }
    }

    public void setVideo(VideoEntry videoEntry)
    {
        if(videoEntry == null) {
            return;
        }

        String id = videoEntry.getId();

        if (video == null || !id.equals(video.getId()) )
        {
            video = videoEntry;

            if (player != null) {
                initEvents();
                mLoadVideoTime = SystemClock.elapsedRealtime();
                player.loadVideo(id);
            }
        }
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    public void initEvents() {
        if (player != null) {
            player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                @Override
                public void onPlaying() {
                    if (onYoutubeVideoListener != null) {
                        onYoutubeVideoListener.onPlaying(video);
                    }
                    ImageButton btnPlay = (ImageButton) getActivity().findViewById(R.id.btnPlay);
                    ImageButton btnPause = (ImageButton) getActivity().findViewById(R.id.btnPause);
                    if (btnPlay != null && btnPause != null) {
                        btnPause.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPaused() {
                    if (onYoutubeVideoListener != null) {
                        onYoutubeVideoListener.onPaused(video);
                    }
                    ImageButton btnPlay = (ImageButton) getActivity().findViewById(R.id.btnPlay);
                    ImageButton btnPause = (ImageButton) getActivity().findViewById(R.id.btnPause);
                    if (btnPlay != null && btnPause != null) {
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onStopped() {
                    checkTimeDiffAndVideoRestrictions();
                    ImageButton btnPlay = (ImageButton) getActivity().findViewById(R.id.btnPlay);
                    ImageButton btnPause = (ImageButton) getActivity().findViewById(R.id.btnPause);
                    if (btnPlay != null && btnPause != null) {
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onBuffering(boolean b) {

                }

                @Override
                public void onSeekTo(int i) {

                }
            });
        }
    }


    private void checkTimeDiffAndVideoRestrictions() {
        // A stop right after loading may mean the video is blocked in this region
        if (SystemClock.elapsedRealtime() - mLoadVideoTime < 1000) {
            if (video != null) {
                String url = String.format(Const.YOUTUBE_BASE_SEARCH_VIDEO_DETAILS_URL, video.getId());
                aq.ajax(url, JSONObject.class, mLookVideoRestrictionsCallback);
                Logger.debug(this, url);
            }
        } else if (player.getCurrentTimeMillis() == player.getDurationMillis()) {
            Logger.debug(this, "Youtube video play stop. Trying play next!");
            if (onYoutubeVideoListener != null) {
                onYoutubeVideoListener.onStop();
            }
            if (onYoutubeVideoListener != null) {
                onYoutubeVideoListener.onPlayNext();
            }
        }
    }

    private void tryPlayNextAfterRestricted(VideoEntry video) {
        Logger.debug(this, "Youtube video restricted. Trying play next!");
        if (onYoutubeVideoListener != null) {
            onYoutubeVideoListener.onPlayNextAfterRestricted(video);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored)
    {
        player = youTubePlayer;
        player.addFullscreenControlFlag(8);
        player.setShowFullscreenButton(true);

        if (getActivity() instanceof BaseYoutubeActivity) {                    
            player.setOnFullscreenListener((BaseYoutubeActivity)getActivity());
        }

        if (!restored && video != null)
        {
            initEvents();
            player.cueVideo(video.getId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
    {
        player = null;
    }
    
    public VideoEntry getVideo() {
        return video;
    }
    
    public void clearVideo() {
        this.video = null;
    }
    
    public boolean isPlayerExists() {
        return player != null;
    }
    
    public String getVideoId() {
        return (video != null) ? video.getId() : "";
    }

    public void setYoutubeVideoListener(OnYoutubeVideoListener listener) {
        onYoutubeVideoListener = listener;
    }
    
    public static interface OnYoutubeVideoListener {
    	void onPlayNext();
        void onPlaying(VideoEntry video);
        void onPaused(VideoEntry video);
        void onStop();
        void onPlayNextAfterRestricted(VideoEntry video);
    }

    private AQuery aq;
    private AjaxCallback<JSONObject> mLookVideoRestrictionsCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status)
        {
            if (json == null)
            {
                if (status.getMessage() != null && getActivity() != null) {
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Logger.debug(getActivity(), getString(R.string.network_error));
                    } else {
                        Logger.debug(getActivity(), status.getMessage());
                    }
                }
            }
            else
            {
                try
                {
                    Logger.debug(getContext(), json.toString(4));
                    if (json.has("items"))
                    {
                        JSONArray jsonItemsArray = json.getJSONArray("items");
                        for (int i = 0; i < jsonItemsArray.length(); ++i)
                        {
                            JSONObject jsonItem = jsonItemsArray.getJSONObject(i);
                            if (jsonItem.has("id")) {
                                String id = jsonItem.getString("id");
                                if (id.compareTo(video.getId()) == 0) {
                                    if (jsonItem.has("contentDetails")) {
                                        JSONObject jsonDetails = jsonItem.getJSONObject("contentDetails");
                                        if (jsonDetails.has("regionRestriction")) {
                                            JSONObject jsonRegionRestriction = jsonDetails.getJSONObject("regionRestriction");
                                            if (jsonRegionRestriction.has("blocked")) {
                                                tryPlayNextAfterRestricted(video);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                    	}
                    }
                }
                catch (Exception ex)
                {
                    Logger.debug(this, ex);
                }
            }
        }
    };
}
