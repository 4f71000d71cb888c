/*
 * Lists a VK user's friends in VKFriendsFragment, taking the user's id, name and a video flag from
 * the launching Intent and passing the id and flag to the fragment. A count given through
 * setFriendsCount appears as a menu item once it is above zero. Activity results that carry data
 * are passed to VKUIHelper, and nothing here restarts the screen.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.renrovan.media.R;
import com.renrovan.media.fragments.VKFriendsFragment;
import com.renrovan.media.tools.Logger;
import com.vk.sdk.VKUIHelper;

public class VKFriends extends BaseActivity {

    private String mFirstName, mLastName;

    private String mId;

    /**
     * True only when launched with video_parent true, as VKFriendVideo does; VKFriendMusic sends
     * no such extra, so it stays false.
     */
    private boolean mIsVideoParent;

    private MusicApp mApp;

    /**
     * Zero until setFriendsCount is called; the count item is hidden while it is zero or negative.
     */
    private int mFriendsCount;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_friends);
        // The cast needs the application class to be MusicApp.
        mApp = (MusicApp) getApplication();
        if (mFirstName == null) {
            Intent i = getIntent();
            if (i != null) {
                mFirstName = i.getStringExtra("first_name");
            }
        }
        if (mLastName == null) {
            Intent i = getIntent();
            if (i != null) {
                mLastName = i.getStringExtra("last_name");
            }
        }
        if (mId == null) {
            Intent i = getIntent();
            if (i != null) {
                mId = i.getStringExtra("id");
                // restoreTitle reads both name fields, so it runs after they are filled.
                restoreTitle();
            }
        }
        Intent i = getIntent();
        if (i != null) {
            // hasExtra keeps the false default when the extra is missing.
            if (i.hasExtra("video_parent")) {
                mIsVideoParent = i.getBooleanExtra("video_parent", false);
            }
        }
        if (savedInstanceState == null) {
            // A recreated activity keeps its restored fragment, so one is added only on a fresh
            // start.
            replaceFragment(VKFriendsFragment.newInstance(mId, mIsVideoParent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Results without data are ignored; exceptions from the helper are logged, not
            // rethrown.
            if (data != null) {
                VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Logger.error(this, e);
        }
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_friends));
        if (mFirstName == null && mLastName == null) {
            actionBar.setSubtitle(null);
        } else {
            actionBar.setSubtitle(mFirstName + " " + mLastName);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vk_friends, menu);
        final MenuItem item = menu.findItem(R.id.action_friends_count);
        if (item != null) {
            // A count of 42 gives the item title "42".
            if (mFriendsCount > 0) {
                item.setTitle(String.format("%d", mFriendsCount));
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
        return true;
    }

    public void setFriendsCount(int count) {
        // Rebuilding the menu runs onCreateOptionsMenu again, which shows the new count.
        mFriendsCount = count;
        supportInvalidateOptionsMenu();
    }
}
