package com.renrovan.media.ui;

import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.fragments.BaseListFragment;

/**
 * YouTube videos found by the "query" extra or shared text (YoutubeSearchVideoListFragment); with
 * no query, the most popular ones.
 */
public class YoutubeSearch extends BaseYoutubeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_search);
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
