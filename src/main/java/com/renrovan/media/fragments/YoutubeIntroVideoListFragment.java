/*
 * Fetches a list of intro videos from a remote endpoint and shows them in a list. Tapping a row
 * plays that video in a separate video fragment and slides the video box into view. An AQuery
 * request started in onActivityCreated delivers its JSON to mYoutubeIntroListCallback, which fills
 * the shared adapter. On a failed or empty response, the callback falls back to one fixed entry.
 * The callback then calls runFirstVideoIfLandscape, which in landscape starts the first row
 * without a tap.
 */
package com.renrovan.media.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.renrovan.media.R;
import com.renrovan.media.adapters.YoutubeVideoListAdapter;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.VideoEntry;
import com.renrovan.media.ui.MusicApp;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeIntroVideoListFragment extends BaseListFragment {

	/**
	 * Duration in milliseconds of the slide that brings the video box back to zero vertical
	 * offset.
	 */
	public static final int                     ANIMATION_DURATION_MILLIS     = 100;
	private View                                videoBox;
	private YoutubeVideoListAdapter             adapter;
	private AQuery                              aq;
	private MusicApp                            mApp;
	
	/**
	 * Every path ends in runFirstVideoIfLandscape() while the fragment is attached, including
	 * failures, so landscape always tries to show whatever the list holds.
	 */
	private AjaxCallback<JSONObject> mYoutubeIntroListCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            // A null body means the request failed. The list is replaced by the fallback entry
            // only when the status has a message and an activity is attached; otherwise the
            // adapter is left as it was.
            if (json == null) {
                if (status.getMessage() != null && getActivity() != null) {

                    // Network errors show a localized string, while any other failure shows the
                    // raw status message.
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    adapter.clear();
                    adapter.add(new VideoEntry(getString(R.string.app_name), "iaK0N-aROII"));
                }
            } else {
                try {
                    // A response without an "Intros" key changes nothing. Entries are appended
                    // without clearing, so any rows already in the adapter stay ahead of them.
                    if (json.has("Intros")) {

                        JSONArray introsArr = json.getJSONArray("Intros");

                        if (introsArr.length() > 0) {

                            for (int i = 0; i < introsArr.length(); i++) {
                                JSONObject jsonIntro = introsArr.getJSONObject(i);

                                // Entries lacking either key are skipped. If a lookup throws, the
                                // catch below logs it and the remaining entries are dropped, while
                                // those already added stay.
                                if (jsonIntro.has("id") && jsonIntro.has("description")) {

                                    VideoEntry videoEntry = new VideoEntry(
                                            jsonIntro.getString("description"),
                                            jsonIntro.getString("id")
                                    );
                                    adapter.add(videoEntry);
                                }
                            }
                        } else {
                            adapter.clear();
                            adapter.add(new VideoEntry(getString(R.string.app_name), "iaK0N-aROII"));
                        }
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }
            if (isAdded()) {
                runFirstVideoIfLandscape();
            }
        }
    };

    /**
     * Sends an asynchronous request tagged with the default locale's country code; the result
     * arrives in mYoutubeIntroListCallback.
     */
    private void loadRemoteVideoList() {
        // response json
        String url = String.format("http://media.example/android/update/abcmusic/intro.php?lang=%s",
                                   Locale.getDefault().getCountry()
        );

        aq.ajax(url, JSONObject.class, mYoutubeIntroListCallback);
    }

    /**
     * In portrait this does nothing, so playback waits for a tap. In landscape it reveals the
     * video box and hands the first row to the video fragment. The list fragment is looked up by
     * its container id rather than taken as this instance, and nothing plays when that list is
     * empty.
     */
    private void runFirstVideoIfLandscape() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) fm.findFragmentById(R.id.video_fragment_container);
            videoBox.setVisibility(View.VISIBLE);

            YoutubeIntroVideoListFragment listFragment = (YoutubeIntroVideoListFragment) fm.findFragmentById(R.id.list_fragment);
            if (listFragment.getFirstItemVideo() != null) {
                videoFragment.setVideo(listFragment.getFirstItemVideo());
            }
        }
    }

	/**
	 * The adapter must exist before the request is sent, because the callback adds to it. The
	 * click handler reads videoBox, which is assigned only at the end of this method.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        mApp = (MusicApp) getActivity().getApplicationContext();
        mApp.setCurrentPlayFragment(this);
        
        aq = new AQuery(getActivity());

		adapter = new YoutubeVideoListAdapter(getActivity(), R.layout.row_youtube_video_item);
		setListAdapter(adapter);

		adapter.setOnItemClickListener(new YoutubeVideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(int position) {
            }

            @Override
			public void onItemClick(int position, final VideoEntry video) {

				YoutubeVideoFragment videoFragment = (YoutubeVideoFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.video_fragment_container);
				videoFragment.setVideo(video);

				// Suppose the box is hidden and the device is in portrait. The box is first pushed
				// down by its own height, so a 300 px box gets translationY 300. It is then shown
				// and animated back to 0 over 100 ms. In landscape it simply appears, and the
				// animation runs only if an offset is still left from earlier.
				if (videoBox.getVisibility() != View.VISIBLE) {

					if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {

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
		});

		loadRemoteVideoList();

		videoBox = getActivity().findViewById(R.id.video_box);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is null when the view is destroyed before onActivityCreated has run.
		if (adapter != null) {
			adapter.releaseLoaders();
		}
	}


	public void setLabelVisibility(boolean visible) {
		if (adapter != null) {
			adapter.setLabelVisibility(visible);
		}
	}
	
	/**
	 * Returns null for an empty list. Call it only after onActivityCreated, since the adapter is
	 * assigned there.
	 */
	public VideoEntry getFirstItemVideo() {
		return adapter.getCount() > 0 ? adapter.getItem(0) : null;
	}
}
