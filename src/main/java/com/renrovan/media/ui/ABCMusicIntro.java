package com.renrovan.media.ui;

import android.os.Bundle;

import com.renrovan.media.R;

/**
 * The help and intro screen: the app's intro videos (YoutubeIntroVideoListFragment) with the player.
 */
public class ABCMusicIntro extends BaseYoutubeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abc_music_intro);
    }
}
