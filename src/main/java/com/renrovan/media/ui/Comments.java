/*
 * Shows the comments screen for one track: it reads the optional "track_name" and "track_artist"
 * extras and, only on first creation, installs a CommentsFragment built from them. On a restore,
 * the fragment manager's existing fragment is kept instead of adding a duplicate.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.renrovan.media.R;
import com.renrovan.media.fragments.CommentsFragment;

public class Comments extends BaseActivity {
    private String mTrackName;
    private String mTrackArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra leaves the field null, and null is passed on to the fragment.
            if (intent.hasExtra("track_name")) {
                mTrackName = intent.getStringExtra("track_name");
            }
            if (intent.hasExtra("track_artist")) {
                mTrackArtist = intent.getStringExtra("track_artist");
            }
        }

        if (savedInstanceState == null) {
            replaceFragment(CommentsFragment.newInstance(mTrackName, mTrackArtist));
        }

    }
}
