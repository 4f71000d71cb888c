/*
 * Fills the history with the Last.fm recent tracks of the user named in MusicApp. refresh reads
 * the name on the calling thread, fetches in the background and passes the list to show. Each
 * Last.fm track becomes a HistoryItem keyed by its play time, carrying its artist, name and
 * duration.
 */
package com.renrovan.media.fragments;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HistoryItem;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Track;
import de.umass.lastfm.User;

import java.util.ArrayList;

/**
 * With Last.fm sync on, the history is the Last.fm user's recent tracks, by the day they were
 * played.
 */
public class PlayHistoryFragment extends HistoryFragment {

    public static PlayHistoryFragment newInstance() {
        return new PlayHistoryFragment();
    }

    @Override
    public void refresh() {
        // The name is read before the task starts, so the background thread uses the one current
        // at refresh.
        final String user = mApp.getLastFMUsername();
        new AsyncTask<Void, Void, ArrayList<HistoryItem>>() {
            @Override
            protected ArrayList<HistoryItem> doInBackground(Void... params) {
                ArrayList<HistoryItem> history = new ArrayList<>();
                try {
                    for (Track track : User.getRecentTracks(user, Const.LASTFM_API_KEY)) {
                        HistoryItem item = new HistoryItem(track.getPlayedWhen());
                        item.setArtist(track.getArtist());
                        item.setName(track.getName());
                        item.setDuration(track.getDuration());
                        history.add(item);
                    }
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
                return history;
            }

            @Override
            protected void onPostExecute(ArrayList<HistoryItem> history) {
                // The result can arrive after the fragment has left, so it is shown only while
                // attached.
                if (isAdded())
                    show(history);
            }
        }.execute();
    }
}
