/*
 * Shows a friends list from VK, from Last.fm, or from both, depending on which syncs the app
 * reports as on. onCreate starts any missing authorization and reads the video_parent flag from
 * the intent. It then puts the matching fragment in the container. When both syncs are on, a
 * list-navigation spinner in the action bar swaps between the VK list at position 0 and the
 * Last.fm list at position 1. setFriendsCount stores a count and invalidates the menu, so
 * onCreateOptionsMenu can show or hide the count item.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.renrovan.media.R;
import com.renrovan.media.fragments.LastFMFriendsFragment;
import com.renrovan.media.fragments.VKFriendsFragment;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;

public class Friends extends BaseActivity {

	/**
	 * Passed to each VKFriendsFragment this activity creates; it stays false unless the intent
	 * carries video_parent.
	 */
	private boolean mIsVideoParent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);

		MusicApp app = (MusicApp) getApplication();
	
		if (VKSdk.instance() == null && app.isSyncVK()) {
			app.runVKAuth();
		}
		if (app.isSyncLastFM() && app.getLastFMSession() == null) {
			app.runLastFMAuth();
		}
	        
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("video_parent")) {
			mIsVideoParent = intent.getBooleanExtra("video_parent", false);	
		}
	
		// Only on first creation; after recreation the fragment manager restores the current
		// fragment, and replacing it again would reset the list. The spinner is set up again,
		// on the restored list.
		if (savedInstanceState == null) {
			if (app.isSyncLastFM() && app.isSyncVK()) {
				replaceFragment(VKFriendsFragment.newInstance(mIsVideoParent));
				initFriendsSpinner(getSupportActionBar());
			} else if (app.isSyncVK()) {
				replaceFragment(VKFriendsFragment.newInstance(mIsVideoParent));
			} else if (app.isSyncLastFM()) {
				replaceFragment(LastFMFriendsFragment.newInstance());
			}
		} else if (app.isSyncLastFM() && app.isSyncVK()) {
			initFriendsSpinner(getSupportActionBar());
			// The new spinner's selection is matched to the restored fragment: 1 when the
			// container holds a LastFMFriendsFragment, 0 otherwise.
			getSupportActionBar().setSelectedNavigationItem(getSupportFragmentManager()
					.findFragmentById(R.id.container) instanceof LastFMFriendsFragment ? 1 : 0);
		}
	}

	/**
	 * The order of the two entries fixes the positions handled below: 0 is VK and 1 is Last.fm.
	 */
	private void initFriendsSpinner(final ActionBar actionBar) {
		final ArrayList<String> data = new ArrayList<String>();
		data.add(getString(R.string.vk_spin));
		data.add(getString(R.string.lastfm_spin));
		
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, R.layout.subtitled_friends_spinner_item, android.R.id.text1,
				data.toArray(new String[data.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			private boolean isFirstCall = true;
			
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// The first call comes from the initial selection, not from the user
				if (isFirstCall) {
					isFirstCall = false;
					return true;
				}
				// The old count belongs to the previous list, so it is cleared and the menu is
				// redrawn to hide the count item until the new list reports its own count.
				mFriendsCount = 0;
				supportInvalidateOptionsMenu();
				switch (itemPosition) {
				case 0:
					replaceFragment(VKFriendsFragment.newInstance(mIsVideoParent));
					break;
				case 1:
					replaceFragment(LastFMFriendsFragment.newInstance());
					break;
				}
				// Remembers the chosen entry's label; in this class it reaches the action bar only
				// through the setSubtitle call in initFriendsSpinner.
				mSubtitle = data.get(itemPosition);
				return false;
			}
		});
		// The spinner takes the place of the title.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setSubtitle(mSubtitle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friends, menu);
		MenuItem friendsCountItem = menu
				.findItem(R.id.action_friends_count);
		if (friendsCountItem != null) {
			// A count of zero or less hides the item; a count of 12 shows the title "12".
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
	 * Number of friends last reported for the current list; 0 means no count has been reported
	 * yet.
	 */
	private int mFriendsCount;
	private String mSubtitle;
	
	/**
	 * Invalidating makes onCreateOptionsMenu run again, so the count item picks up the new value.
	 */
	public void setFriendsCount(int count) {
		mFriendsCount = count;
		supportInvalidateOptionsMenu();
	}
	
}
