/*
 * The background call stores the joined track name and any exception in fields, and onPostExecute
 * reads them on the main thread to choose exactly one listener callback; a listener set after the
 * result is posted hears nothing.
 */
package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;

/**
 * Loves a track on Last.fm for the session's user (track.love). The listener hears
 * onSuccess("artist - track") or onFail with the error.
 */
public class LastFMLoveTrackTask extends AsyncTask<String, Void, Result> {
    private final Session mSession;
    private String mTrackFullName;
    private Exception mException;
    protected LoveEvent mLoveListener;

    public LastFMLoveTrackTask(Session session) {
        mSession = session;
    }

    @Override
    protected Result doInBackground(String... artistAndTrack) {
        // Built before the request so onSuccess can name the track; "Adele", "Hello" gives "Adele
        // - Hello".
        mTrackFullName = artistAndTrack[0] + " - " + artistAndTrack[1];
        try {
            return Track.love(artistAndTrack[0], artistAndTrack[1], mSession);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            mException = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mLoveListener != null) {
            // Checked before the result, because after an exception the result is null.
            if (mException != null) {
                mLoveListener.onFail(mException);
            } else if (result.isSuccessful()) {
                mLoveListener.onSuccess(mTrackFullName);
            } else {
                // A refusal from Last.fm becomes an Exception carrying its error message, so
                // onFail always receives an Exception.
                mLoveListener.onFail(new Exception(result.getErrorMessage()));
            }
        }
    }

    public interface LoveEvent {
        void onSuccess(String trackFullName);

        void onFail(Exception ex);
    }

    public void setOnLoveListener(LoveEvent eventListener) {
        mLoveListener = eventListener;
    }
}
