package com.renrovan.media.ui;

import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.fragments.VKFriendTrackPlaylistFragment;

/**
 * The audio posted on a VK user's wall (extras id and name; type is "music" from every caller).
 * A row plays.
 */
public class VKWall extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_wall);
        getSupportActionBar().setTitle(R.string.title_activity_vk_wall);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("name"));
        if (savedInstanceState == null) {
            replaceFragment(VKFriendTrackPlaylistFragment.newInstance("wall.get", "owner_id", getIntent().getStringExtra("id")));
        }
    }
}
