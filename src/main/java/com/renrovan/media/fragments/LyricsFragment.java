/*
 * Shows a track's lyrics fetched in the background. newInstance stores the name and artist in the
 * arguments. onCreateView reads them, shows the progress bar and starts a task that fills
 * Const.LYRICS_URL with both, then reads the "lyrics" field of the JSON answer. Any failure while
 * fetching or parsing yields an empty string, and the view then shows the not-found message.
 */
package com.renrovan.media.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;

import org.json.JSONObject;

/**
 * A track's lyrics from the lyrics service at Const.LYRICS_URL.
 */
public class LyricsFragment extends BaseFragment {

    /**
     * The values are kept in the arguments rather than in fields, so a fragment the system
     * recreates still knows its track.
     */
    public static LyricsFragment newInstance(String trackName, String trackArtist) {
        LyricsFragment fragment = new LyricsFragment();
        Bundle args = new Bundle();
        args.putString("track_name", trackName);
        args.putString("track_artist", trackArtist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lyrics, container, false);
        final String name = getArguments().getString("track_name");
        final String artist = getArguments().getString("track_artist");
        final View progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The artist fills the first format slot and the name the second. Uri.encode
                    // escapes each part, e.g. a space becomes %20 and "&" becomes %26, so neither
                    // can break the query.
                    String answer = HttpTools.getContent(String.format(Const.LYRICS_URL,
                            Uri.encode(artist), Uri.encode(name)));
                    // optString gives the empty default when the key is missing, and trim turns
                    // whitespace-only lyrics into empty ones, so both end as not found.
                    return new JSONObject(answer).optString("lyrics", "").trim();
                } catch (Exception ex) {
                    Logger.debug(LyricsFragment.this, ex);
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String lyrics) {
                // lyrics is never null here, since every path of doInBackground returns a string.
                progressBar.setVisibility(View.GONE);
                TextView text = (TextView) view.findViewById(R.id.text);
                if (lyrics.length() > 0) {
                    text.setText(lyrics);
                } else {
                    text.setText(R.string.lyrics_not_found);
                }
            }
        }.execute();
        return view;
    }
}
