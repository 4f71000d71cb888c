/*
 * Lists videos related to the video currently shown by the hosting YoutubeVideoActivity, loading
 * further pages as the user scrolls. onActivityCreated puts the current video in row 0 and
 * requests the first page. mSearchVideoCallback appends the results, updates the paging counters
 * and may autoplay the first row once. onScroll compares the row count with mPreviousTotal to
 * learn that a page has arrived, then requests the next one when the end of the list nears. The
 * next request uses the page token kept in mPageInfo. refresh() resets these counters and starts
 * over. Playback goes through play(), which connects the video fragment's events back to the
 * adapter's selection.
 */
package com.renrovan.media.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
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
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.VideoEntry;
import com.renrovan.media.tools.YoutubePageInfo;
import com.renrovan.media.ui.BaseYoutubeActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.YoutubeVideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeRelatedVideoListFragment extends BaseListFragment implements AbsListView.OnScrollListener {

	public static final int ANIMATION_DURATION_MILLIS = 100;
	/**
	 * How close, in rows, the user may scroll to the end of the list before the next page is
	 * requested.
	 */
	private int mVisibleThreshold = 5;
	private int mCurrentPage = 0;
	private int mPreviousTotal = 0;
	/**
	 * True while a request is outstanding. It starts true so that onScroll waits for the first
	 * page before asking for more.
	 */
	private boolean mLoading = true;
	private boolean mLastPage = false;
	/**
	 * Result total from the last response. It defaults to one page's worth, and 25 matches the
	 * page size requested in loadRelatedVideoList.
	 */
	private int mTotalItemsCount = 25;
	private int mTotalPageCount = 1;
    /**
     * Set once autoplay has been scheduled, so later pages and refreshes never autoplay again.
     */
    private boolean mIsVideoFirstRun;
	private View videoBox;
	private YoutubeVideoListAdapter adapter;
	private AQuery aq;
	private MusicApp mApp;
	private VideoEntry mVideo;
    private YoutubePageInfo mPageInfo;
	private TextView tvNotFound;
	private ProgressBar pbLoad;
	private RelativeLayout progressPanel;

    private AjaxCallback<JSONObject> mSearchVideoCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            // On failure only a toast is shown. The counters are untouched and mLoading stays
            // true, so scrolling will not retry until refresh().
            if (json == null) {
                if (status.getMessage() != null && getActivity() != null) {

                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try {
                    mPageInfo = new YoutubePageInfo(json);
                    mTotalItemsCount = mPageInfo.getTotal();

                    // A total of 0 leaves both the page counter and the page count unchanged.
                    if (mTotalItemsCount != 0) {
                        mCurrentPage = mCurrentPage + 1;
                        // Example: 60 results give (60 + 24) / 25 = 3 pages, and 50 results give 2.
                        mTotalPageCount = (mTotalItemsCount + 24) / 25;

                        Logger.debug(mApp, String.format("Current page: %d", mCurrentPage));
                        Logger.debug(mApp, String.format("Total items: %d", mPageInfo.getTotal()));
                        Logger.debug(mApp, String.format("Total pages: %d", mTotalPageCount));
                    }

                    if (json.has("items")) {

                        JSONArray jsonVideoArray = json.getJSONArray("items");

                        for (int i = 0; i < jsonVideoArray.length(); i++) {

                            JSONObject jsonVideoItem = jsonVideoArray.getJSONObject(i);

                            // Items without an "id" are skipped. An exception logged below drops
                            // the rest of the page but keeps the rows already added.
                            if (jsonVideoItem.has("id")) {

                                VideoEntry video = new VideoEntry(jsonVideoItem);
                                adapter.add(video);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
            // Runs after success and failure alike. The else-if branch is reached only with an
            // empty adapter; because onActivityCreated adds the current video first, that happens
            // after refresh() has cleared the list.
            pbLoad.setVisibility(View.GONE);
            if (adapter.getCount() > 0) {
                progressPanel.setVisibility(View.GONE);
                // Autoplay is on unless the "youtube_play_first" setting is turned off.
                if (!mIsVideoFirstRun && SettingsManager.isValue(mApp, "youtube_play_first", true)) {
                    runFirstVideo();
                }
            } else if (adapter.getCount() == 0) {
                tvNotFound.setVisibility(View.VISIBLE);
            }
        }
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mApp = (MusicApp) getActivity().getApplicationContext();
        mApp.setCurrentPlayFragment(this);
        
        aq = new AQuery(mApp);
        
        // The cast requires the host to be a YoutubeVideoActivity; the status views are looked up
        // in its layout.
        YoutubeVideoActivity youtubeActivity = (YoutubeVideoActivity) getActivity();
        tvNotFound = (TextView) youtubeActivity.findViewById(R.id.tvNotFound);
        pbLoad = (ProgressBar) youtubeActivity.findViewById(R.id.progressBar);
        progressPanel = (RelativeLayout) youtubeActivity.findViewById(R.id.progressPanel);
        
		initAdapter();
		getListView().setOnScrollListener(this);
		
		mVideo = youtubeActivity.getCurrentVideo();
		// The current video becomes row 0. mPreviousTotal is then set to the count including that
		// row, so onScroll reacts only to rows added by responses.
		adapter.add(mVideo);
		mPreviousTotal = adapter.getCount();

		loadRelatedVideoList();
		
		videoBox = getActivity().findViewById(R.id.video_box);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the adapter lets a recreated view start again from the current video alone.
		if (adapter != null) {
			adapter.releaseLoaders();
			adapter.clear();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Growth beyond mPreviousTotal means a page has landed. For example, with 60 results there
		// are 3 pages; after the third page mCurrentPage is 3, and 3 + 1 > 3 marks the last page.
		// If a response adds no rows, mLoading never clears and no further page is requested.
		if (mLoading) {
			if (totalItemCount > mPreviousTotal) {
				mLoading = false;
				mPreviousTotal = totalItemCount;
				if (mCurrentPage+1 > mTotalPageCount){
					mLastPage = true;
				}
			}
		}
		// Loads when the rows outside the view are within the threshold of those above it. For
		// example, with 26 rows, 6 visible and the first visible at 16, 20 <= 21 triggers a load.
		if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
			loadRelatedVideoList();
			mLoading = true;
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

        YoutubeVideoActivity youtubeActivity = (YoutubeVideoActivity) getActivity();
		mVideo = youtubeActivity.getCurrentVideo();

		loadRelatedVideoList();
	}

    /**
     * Sets the flag before anything else, so responses that arrive during the delay do not
     * schedule a second autoplay.
     */
    private void runFirstVideo() {

        mIsVideoFirstRun = true;
        videoBox.setVisibility(View.VISIBLE);

        // Plays the first row after 1.5 s, but only while an activity is still attached. It then
        // switches to fullscreen if "youtube_play_first_fullscreen" is on; that setting is off by
        // default.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getActivity() != null)) {

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    YoutubeRelatedVideoListFragment listFragment = (YoutubeRelatedVideoListFragment) fm.findFragmentById(R.id.list_fragment);

                    if (listFragment.getFirstItemVideo() != null) {

                        YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) fm.findFragmentById(R.id.video_fragment_container);
                        play(listFragment.getFirstItemVideo());

                        if (SettingsManager.isValue(getActivity(), "youtube_play_first_fullscreen", false)) {
                            videoFragment.toggleFullscreen();
                        }
                    }
                }
            }
        }, 1500);
    }

	/**
	 * Shows the loading panel and hides the not-found text before each request;
	 * mSearchVideoCallback reverses this.
	 */
	private void loadRelatedVideoList() {
		progressPanel.setVisibility(View.VISIBLE);
		tvNotFound.setVisibility(View.GONE);
		pbLoad.setVisibility(View.VISIBLE);

        // 25 is the page size; the callback divides the result total by the same number.
        String url = String.format(Const.YOUTUBE_BASE_SEARCH_BY_RELATED_VIDEO_URL, mVideo.getId(), 25);

        // Возврат на указанную страницу из ответа ютуба
        if (mPageInfo != null && mPageInfo.nextPageToken != null) {
            url += "&pageToken=" + mPageInfo.nextPageToken;
        }

        url += "&regionCode=" + Tools.getCountry(mApp);

        aq.ajax(url, JSONObject.class, mSearchVideoCallback);
	}

	private void initAdapter() {

		adapter = new YoutubeVideoListAdapter(getActivity(), R.layout.row_youtube_video_item);

		adapter.setOnItemClickListener(new YoutubeVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
            }

            @Override
			public void onItemClick(int position, final VideoEntry video) {

				// Tapping the video that is already selected does not restart it; the box is
				// revealed and the activity's toggle is called instead.
				if (adapter != null && adapter.getSelectedVideo() != null && adapter.getSelectedVideo().getId().compareTo(video.getId()) == 0) {

                    showVideoBox();
                    ((BaseYoutubeActivity)getActivity()).toggle();

				} else {
					play(video);
				}
			}
		});

		setListAdapter(adapter);
	}

	/**
	 * Registers listeners so the video fragment's playing, paused and next events drive the
	 * adapter. It then loads the video, marks it selected and reveals the box.
	 */
	private void play(final VideoEntry video) {

		YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.video_fragment_container);
		videoFragment.setYoutubeVideoListener(new YoutubeVideoFragment.OnYoutubeVideoListener() {

			@Override
			public void onPlaying(VideoEntry video) {
				if (adapter != null) {
					adapter.select(video);
				}
			}

			@Override
			public void onPaused(VideoEntry video) {
				if (adapter != null) {
					adapter.pause();
				}
			}
            
            // A restricted video is skipped: a toast names it unless "show_track_not_found" is
            // off, and the adapter advances to the next row.
            @Override
            public void onPlayNextAfterRestricted(VideoEntry video) {
                
                if (getActivity() != null) {
                    if(SettingsManager.isValue(mApp, "show_track_not_found", true)){
                        Toast.makeText(getActivity(), getString(R.string.restricted_video, video.getTitle()), Toast.LENGTH_SHORT).show();
                    }
                }
                if (adapter != null) {
                    adapter.playNext();
                }
            }

			@Override
			public void onStop() {
			}

			@Override
			public void onPlayNext() {
				if (adapter != null) {
					adapter.playNext();
				}
			}
		});
		videoFragment.setVideo(video);
		adapter.select(video);

        showVideoBox();
	}

    /**
     * Uses the same slide-in rules as the intro list: in portrait a hidden box starts one box
     * height below its resting place and animates to 0 over 100 ms.
     */
    private void showVideoBox() {
        if (videoBox.getVisibility() != View.VISIBLE) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewHelper.setTranslationY(videoBox, videoBox.getHeight());
            }
            videoBox.setVisibility(View.VISIBLE);
        }

        if (ViewHelper.getTranslationY(videoBox) > 0) {
            ViewPropertyAnimator.animate(videoBox)
                    .translationY(0)
                    .setDuration(ANIMATION_DURATION_MILLIS);
        }
    }
	
	public void setLabelVisibility(boolean visible) {
		if (adapter != null) {
			adapter.setLabelVisibility(visible);
		}
	}
	
	/**
	 * Returns null for an empty list. The adapter exists only after onActivityCreated.
	 */
	public VideoEntry getFirstItemVideo() {
		return adapter.getCount() > 0 ? adapter.getItem(0) : null;
	}
}
