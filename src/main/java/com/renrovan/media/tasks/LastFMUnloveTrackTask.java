/*
 * Removes the love mark from a track on Last.fm and reports the outcome to an optional UnloveEvent
 * listener. doInBackground runs Track.unlove on a private executor, waits up to 15 seconds and
 * records any thrown exception in mException. onPostExecute then picks the callback from that
 * field and the Result. onCancelled interrupts the pending call.
 */
package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMUnloveTrackTask extends AsyncTask<String, Void, Result> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<Result> mFuture;
    private final Session mSession;
    /**
     * Set only by the catch in doInBackground. A non-null value means the call failed, and
     * onPostExecute reports it instead of reading the result.
     */
    private Exception mException;

    public LastFMUnloveTrackTask(Session session) {
        mSession = session;
    }

    @Override
    protected Result doInBackground(String... artistAndTrack) {
        Result result = null;

        final String artist = artistAndTrack[0];
        final String track = artistAndTrack[1];

        try {
            mFuture = executor.submit(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    return Track.unlove(artist, track, mSession);
                }
            });
            executor.shutdown();

            result = mFuture.get(15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            mException = ex;
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // There are three outcomes. No exception and a successful Result gives onSuccess. No
        // exception but an unsuccessful Result gives onFail wrapping its error message. A caught
        // exception is passed to onFail unchanged.
        if (mUnloveListener != null) {
            if (mException == null) {
                if (result.isSuccessful()) {
                    mUnloveListener.onSuccess();
                } else {
                    mUnloveListener.onFail(new Exception(result.getErrorMessage()));
                }
            } else {
                mUnloveListener.onFail(mException);
            }
        }
    }

    public interface UnloveEvent {
        void onSuccess();

        void onFail(Exception ex);
    }

    /**
     * While this is null, onPostExecute notifies nobody and a failure is only logged.
     */
    protected UnloveEvent mUnloveListener;

    public void setOnUnloveListener(UnloveEvent eventListener) {
        mUnloveListener = eventListener;
    }
}
