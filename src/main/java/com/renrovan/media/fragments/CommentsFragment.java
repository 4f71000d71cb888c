/*
 * Loads the Last.fm shouts for the track named in the arguments and lists each one as its author,
 * an optional date and its body. onActivityCreated hides the list, runs Track.getShouts in the
 * background with the artist and name stored by newInstance, and on the main thread sets an
 * ArrayAdapter that builds rows from R.layout.row_comment.
 */
package com.renrovan.media.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Tools;

import de.umass.lastfm.Shout;
import de.umass.lastfm.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * A track's comments: its Last.fm shouts (track.getShouts), newest first as Last.fm gives them.
 */
public class CommentsFragment extends BaseListFragment {

    public static CommentsFragment newInstance(String trackName, String trackArtist) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString("track_name", trackName);
        args.putString("track_artist", trackArtist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.comments_not_found));
        setListShown(false);
        final String name = getArguments().getString("track_name");
        final String artist = getArguments().getString("track_artist");
        new AsyncTask<Void, Void, List<Shout>>() {
            @Override
            protected List<Shout> doInBackground(Void... params) {
                try {
                    // Only the results of the returned page are used; any failure is logged and
                    // gives an empty list, which shows the comments_not_found text.
                    return new ArrayList<>(Track.getShouts(artist, name, Const.LASTFM_API_KEY).getPageResults());
                } catch (Exception ex) {
                    Logger.debug(CommentsFragment.this, ex);
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<Shout> shouts) {
                // If the fragment is no longer attached, the shouts are dropped.
                if (getActivity() == null) {
                    return;
                }
                setListAdapter(new ArrayAdapter<Shout>(getActivity(), R.layout.row_comment, shouts) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row is reused when the list passes one; otherwise a row is
                        // inflated unattached, because the list adds it itself.
                        View row = convertView != null ? convertView
                                : LayoutInflater.from(getContext()).inflate(R.layout.row_comment, parent, false);
                        Shout shout = getItem(position);
                        // A shout without a date shows only the author; with a date the line is
                        // the author, " - ", and the date formatted by Tools.toHumanSimpleDate.
                        String date = shout.getDate() == null ? "" : " - " + Tools.toHumanSimpleDate(shout.getDate());
                        ((TextView) row.findViewById(R.id.author)).setText(shout.getAuthor() + date);
                        ((TextView) row.findViewById(R.id.text)).setText(shout.getBody());
                        return row;
                    }
                });
                // Replaces the progress indicator with the list, or with the empty text when there
                // are no shouts.
                setListShown(true);
            }
        }.execute();
    }
}
