/*
 * Shows the friends of one Last.fm user, given by the name and real_name extras, in a
 * LastFMFriendsFragment added on first creation. The action bar title is fixed, and the subtitle
 * shows the names. setFriendsCount stores a count and invalidates the menu. onCreateOptionsMenu
 * then shows that count, or hides the item when the count is zero or less.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renrovan.media.R;
import com.renrovan.media.fragments.LastFMFriendsFragment;

public class LastFMFriends extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lastfm_friends);

		mApp = (MusicApp) getApplication();
	
		if (mName == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mName = intent.getStringExtra("name");
			}
		}
		if (mRealName == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mRealName = intent.getStringExtra("real_name");
			}
		}
		
		restoreTitle();
		
		if (savedInstanceState == null) {
			// Gets the user name, which is null when the extra is missing.
			replaceFragment(LastFMFriendsFragment.newInstance(mName));
		}
	}

	private MusicApp mApp;
	private String mName;
	private String mRealName;
	
	private void restoreTitle() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_activity_friends));
		// With both names null there is no subtitle; otherwise it is the name, then a space and
		// the real name if present.
		if (mName == null && mRealName == null) {
			actionBar.setSubtitle(null);
		} else {
			actionBar.setSubtitle(mName + (mRealName == null ? "" : " " + mRealName));
		}
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lastfm_friends, menu);
		MenuItem friendsCountItem = menu
				.findItem(R.id.action_friends_count);
		if (friendsCountItem != null) {
			if (mFriendsCount > 0) {
				friendsCountItem.setTitle(String.format("%d", mFriendsCount));
				friendsCountItem.setVisible(true);
			} else {
				friendsCountItem.setVisible(false);
			}
		}
		
		return true;
	}

	/**
	 * Last count reported through setFriendsCount; 0 until a count arrives.
	 */
	private int mFriendsCount;

	public void setFriendsCount(int count) {
		mFriendsCount = count;
		supportInvalidateOptionsMenu();
	}
	
}
