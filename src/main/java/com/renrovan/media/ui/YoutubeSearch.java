package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renrovan.media.R;
import com.renrovan.media.fragments.BaseListFragment;

/**
 * YouTube videos found by the "query" extra or shared text (YoutubeSearchVideoListFragment); with
 * no query, the most popular ones. While VK sync is on, its Friends item opens the VK friends'
 * videos.
 */
public class YoutubeSearch extends BaseYoutubeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_search);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_friends, Menu.NONE, R.string.title_activity_friends)
                .setVisible(mApp.isSyncVK())
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        startActivity(new Intent(YoutubeSearch.this, Friends.class).putExtra("video_parent", true));
                        return true;
                    }
                });
        return true;
    }

    public String getQuery() {
        return mQuery;
    }

    /**
     * BaseSearchActivity also asks for the search inside onCreate, before the list exists; the
     * list then loads by itself.
     */
    @Override
    protected void onSearch() {
        if (listFragment != null) {
            ((BaseListFragment) listFragment).refresh();
        }
    }
}
