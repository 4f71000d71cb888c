/*
 * Shows lyrics for one track. It reads the track_name and track_artist extras and, on first
 * creation, puts a LyricsFragment for them in the container, with the action bar laid over the
 * content.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

import com.renrovan.media.R;
import com.renrovan.media.fragments.LyricsFragment;

public class Lyrics extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The overlay feature must be requested before content is set, so it precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lyrics);
		Intent intent = getIntent();

		if (intent != null) {
			if (intent.hasExtra("track_name")) {
				// Absent extras leave the fields null, and null is passed on to the fragment.
				mTrackName = intent.getStringExtra("track_name");
			}
			if (intent.hasExtra("track_artist")) {
				mTrackArtist = intent.getStringExtra("track_artist");
			}
		}
			
		if (savedInstanceState == null) {
			replaceFragment(LyricsFragment.newInstance(mTrackName, mTrackArtist));
		}
	}
	private String mTrackName;
	private String mTrackArtist;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lyrics, menu);
		// Returns the base class's result, so the base class decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}
	

}
