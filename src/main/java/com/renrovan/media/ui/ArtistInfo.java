/*
 * Shows the biography and image of the artist named by the "artist" extra, fetched from Last.fm in
 * the background. onCreate titles the action bar and shows the progress bar, then the task's
 * result, or null on any failure, goes to showArtist. showArtist picks the best text and image the
 * result offers and falls back to a placeholder for each.
 */
package com.renrovan.media.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.media.R;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

/**
 * An artist's image and biography from Last.fm's artist.getInfo, for the "artist" extra.
 */
public class ArtistInfo extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_info);
        // The name titles the action bar and is also the lookup key, so a missing extra gives a
        // null title and a lookup with no name.
        final String name = getIntent().getStringExtra("artist");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(name);
        }
        final View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Artist>() {
            @Override
            protected Artist doInBackground(Void... params) {
                try {
                    return Artist.getInfo(name, Const.LASTFM_API_KEY);
                } catch (Exception ex) {
                    // A failed lookup yields null rather than an exception, so showArtist has to
                    // handle a missing artist.
                    Logger.debug(ArtistInfo.this, ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Artist artist) {
                progressBar.setVisibility(View.GONE);
                showArtist(artist);
            }
        }.execute();
    }

    private void showArtist(Artist artist) {
        TextView bio = (TextView) findViewById(R.id.bio);
        // The text is chosen in order: the full wiki text, then the wiki summary, then the no-bio
        // string. A blank value counts as missing.
        String text = artist == null ? null : artist.getWikiText();
        if (text == null || text.trim().length() == 0) {
            text = artist == null ? null : artist.getWikiSummary();
        }
        if (text == null || text.trim().length() == 0) {
            bio.setText(R.string.artist_no_bio);
        } else {
            // Last.fm's biographies hold HTML links.
            bio.setText(Html.fromHtml(text));
        }
        // The image falls back the same way, from EXTRALARGE to LARGE to the app's playlist
        // drawable.
        String imageURL = artist == null ? null : artist.getImageURL(ImageSize.EXTRALARGE);
        if (imageURL == null || imageURL.length() == 0) {
            imageURL = artist == null ? null : artist.getImageURL(ImageSize.LARGE);
        }
        if (imageURL != null && imageURL.length() > 0) {
            new AQuery(this).id(R.id.image).image(imageURL);
        } else {
            new AQuery(this).id(R.id.image).image(R.drawable.ic_playlist);
        }
    }
}
