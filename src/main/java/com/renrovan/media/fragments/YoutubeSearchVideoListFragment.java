package com.renrovan.media.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.renrovan.media.R;
import com.renrovan.media.adapters.YoutubeVideoListAdapter;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.VideoEntry;
import com.renrovan.media.tools.YoutubePageInfo;
import com.renrovan.media.ui.BaseYoutubeActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.YoutubeSearch;
import com.renrovan.media.ui.YoutubeVideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeSearchVideoListFragment extends BaseListFragment implements
		AbsListView.OnScrollListener
{	
    public final static int ANIMATION_DURATION_MILLIS = 100;
    
	private YoutubePageInfo mPageInfo;
	
	private RelativeLayout progressPanel; 
	private TextView tvNotFound;
	private ProgressBar pbLoad;
	private YoutubeVideoListAdapter adapter;
	private MusicApp mApp;	
	private View videoBox;
	
	private int mVisibleThreshold = 5;
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private boolean mLastPage = false;

	private AQuery aq;
	private int mTotalItemsCount = 25;
	private int mTotalPageCount = 1;
	private String mQuery;
	private boolean mIsVideoFirstRun;
	
	private AjaxCallback<JSONObject> mSearchVideoCallback = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status)
		{
			if (json == null)
			{
				if (status.getMessage() != null && getActivity() != null) {
					if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
						Toast.makeText(getActivity(),
								R.string.network_error, Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(getActivity(),
								status.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				try
				{
					mPageInfo = new YoutubePageInfo(json);
					mTotalItemsCount = mPageInfo.getTotal();
					if (mTotalItemsCount != 0) {
                        mCurrentPage++;
                        mTotalPageCount = (mTotalItemsCount + 24) / 25;

                        Logger.debug(mApp,String.format("Current page: %d", mCurrentPage));
                        Logger.debug(mApp,String.format("Total items: %d", mPageInfo.getTotal()));
                        Logger.debug(mApp,String.format("Total pages: %d", mTotalPageCount));
                    }
					if (json.has("items"))
					{
						JSONArray jsonVideoArray = json.getJSONArray("items");
						for (int i = 0; i < jsonVideoArray.length(); ++i)
						{
							JSONObject jsonVideoItem = jsonVideoArray
									.getJSONObject(i);
							if (jsonVideoItem.has("id")) {
								VideoEntry video = new VideoEntry();

								if (url.indexOf("chart=mostPopular") > 0) {
									video.parsePopular(jsonVideoItem);
								} else {
									video = new VideoEntry(jsonVideoItem);
								}

								if (video != null && video.getId() != null) {
									adapter.add(video);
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
			
			pbLoad.setVisibility(View.GONE);
			if (adapter.getCount() > 0) {
				progressPanel.setVisibility(View.GONE);
				
				if (mQuery != null && mQuery.length() > 0
						&& !mIsVideoFirstRun 
						&& SettingsManager.isValue(mApp, 
								"youtube_play_first", true)) {
					runFirstVideo();
				}
			} else if (adapter.getCount() == 0) {
				tvNotFound.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

		mApp = (MusicApp)getActivity().getApplicationContext();
		mApp.setCurrentPlayFragment(this);
		
		aq = new AQuery(mApp);
        YoutubeSearch youtubeActivity = (YoutubeSearch)getActivity();
        tvNotFound = (TextView) youtubeActivity.findViewById(
        		R.id.tvNotFound);
        pbLoad = (ProgressBar) youtubeActivity.findViewById(
        		R.id.progressBar);
        progressPanel = (RelativeLayout) youtubeActivity
        		.findViewById(R.id.progressPanel);
       
        initAdapter();
        
        getListView().setOnScrollListener(this);
        
        mQuery = youtubeActivity.getQuery();
        loadRemoteVideoList();
        
        videoBox = getActivity().findViewById(R.id.video_box);
        
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }
	
    

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null) {
			adapter.releaseLoaders();
			adapter.clear();
		}
	}
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

	@Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
		if (mLoading) {
			if (totalItemCount > mPreviousTotal) {
				mLoading = false;
				mPreviousTotal = totalItemCount;
				if (mCurrentPage + 1 > mTotalPageCount) {
					mLastPage = true;
				}
			}
		}
				
		if (!mLastPage) {
			if (!mLoading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
				loadRemoteVideoList();
				mLoading = true;
			}
		}
    }
	
    @Override
	public void refresh() {
		super.refresh();
		if (adapter != null) {
			adapter.clear();
		}
		mPageInfo = null;
        mCurrentPage = 0;
        mPreviousTotal = 0;
        mLoading = true;
        mLastPage = false;
        
        YoutubeSearch youtubeActivity = (YoutubeSearch)getActivity();
        
        mQuery = youtubeActivity.getQuery();
        loadRemoteVideoList();
	}
	
	private void runFirstVideo() {
		mIsVideoFirstRun = true;
		
		videoBox.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            	if (getActivity() != null) {
	                FragmentManager fm = getActivity().getSupportFragmentManager();
	                YoutubeSearchVideoListFragment listFragment = (YoutubeSearchVideoListFragment) fm.findFragmentById(R.id.list_fragment);

	                if (listFragment.getFirstItemVideo() != null) {
	                    YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) fm.findFragmentById(R.id.video_fragment_container);
	                    play(listFragment.getFirstItemVideo());
	                    if (SettingsManager.isValue(getActivity(), 
	                    		"youtube_play_first_fullscreen", false)) {
	                        videoFragment.toggleFullscreen();
	                    }
	                }
            	}
            }
        }, 1500);
		
	}
	
	private void loadRemoteVideoList () {
		progressPanel.setVisibility(View.VISIBLE);
		tvNotFound.setVisibility(View.GONE);
		pbLoad.setVisibility(View.VISIBLE);
		
		String url;
		if (mQuery != null && mQuery.length() != 0) {
			url = String.format(Const.YOUTUBE_BASE_SEARCH_BY_QUERY_URL, 
					HttpTools.encodeForUTF8(mQuery), 25);
		} else {
			
			url = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails&chart=mostPopular&regionCode=%s&maxResults=%d&key=%s",
					Tools.getCountry(getActivity()), 25,
					"YOUR_YOUTUBE_API_KEY");
		}
		
		if (mPageInfo != null && mPageInfo.nextPageToken != null) {
			url += "&pageToken=" + mPageInfo.nextPageToken;
		}
		
		aq.ajax(url, JSONObject.class, mSearchVideoCallback);
	}
	
	private void initAdapter() {
		adapter = new YoutubeVideoListAdapter(getActivity(), 
				R.layout.row_youtube_video_item);
		adapter.setOnItemClickListener(new YoutubeVideoListAdapter.OnItemClickListener()
		{

			@Override
			public void onItemClick(int position, VideoEntry item)
			{
                if (adapter != null 
                		&& adapter.getSelectedVideo() != null
                    && adapter.getSelectedVideo().getId().compareTo(item.getId()) == 0) {
                    
                	showVideoBox();
                    ((BaseYoutubeActivity)getActivity()).toggle();
                    
                } else {
                    play(item);
                }
			}

			@Override
			public void onItemLongClick(int position)
			{
				startActivity(YoutubeVideoActivity.newIntent(getActivity(), adapter.getItem(position)));
			}
		});

		this.setListAdapter(adapter);
	}
	
	private void play(VideoEntry video) {
		YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentById(R.id.video_fragment_container);

		videoFragment.setYoutubeVideoListener(new YoutubeVideoFragment.OnYoutubeVideoListener()
        {
			
            @Override
			public void onStop() {
            	
			}
			
			@Override
			public void onPlayNextAfterRestricted(VideoEntry video) {
				if (getActivity() != null) {
					if (SettingsManager.isValue(mApp, "show_track_not_found", true)) {	
						Toast.makeText(getActivity(), getString(R.string.restricted_video, video.getTitle()), Toast.LENGTH_SHORT).show();
					}
				}
				if (adapter != null) {
					adapter.playNext();
				}
			}
			
            @Override
            public void onPlayNext()
            {
                if (adapter != null) {
                    adapter.playNext();
                }
            }

            @Override
            public void onPaused(VideoEntry video)
            {
                if (adapter != null) {
                    adapter.pause();
                }
            }

            @Override
            public void onPlaying(VideoEntry video)
            {
            	if (adapter != null) {
            		adapter.select(video);
            	}
            }

        });
        videoFragment.setVideo(video);
        adapter.select(video);
        
        showVideoBox();
	}
	
    private void showVideoBox()
    {
        if (videoBox.getVisibility() != View.VISIBLE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewHelper.setTranslationY(videoBox, videoBox.getHeight());
            }
            
            videoBox.setVisibility(View.VISIBLE);
        }
        
        if (ViewHelper.getTranslationY(videoBox) > 0) {            
            ViewPropertyAnimator.animate(videoBox).translationY(0).setDuration(ANIMATION_DURATION_MILLIS);
        }
    }
    
    public void setLabelVisibility(boolean visible) {
    	if (adapter != null) {
    		adapter.setLabelVisibility(visible);
    	}
    }
    
    public VideoEntry getFirstItemVideo() {
    	return (adapter.getCount() > 0) ?
                adapter.getItem(0) : null;
    }
}
