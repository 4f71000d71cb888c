/*
 * Shows details of one genre. It reads url, code and name from the launching intent, puts the name
 * in the action bar subtitle, and adds a GenreInfoFragment built from those three values only on
 * first creation.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.renrovan.media.R;
import com.renrovan.media.fragments.GenreInfoFragment;

public class GenreInfo extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_genre_info);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra stays null and is passed on as null to both the subtitle and the
			// fragment.
			mGenreUrl = intent.getStringExtra("url");
			mGenreCode = intent.getStringExtra("code");
			mGenreName = intent.getStringExtra("name");
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(mGenreName);
		if (savedInstanceState == null) {
			replaceFragment(GenreInfoFragment.newInstance(mGenreUrl, mGenreName, mGenreCode));
		}
	}

	private String mGenreName;
	private String mGenreCode;
	private String mGenreUrl;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.genre_info, menu);
		return true;
	}

}
