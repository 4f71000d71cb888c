/*
 * Removes an album from the Last.fm library of the given session. doInBackground runs
 * Library.removeAlbum on a private executor and waits at most 15 seconds for it, returning its
 * Result, or null on any failure or timeout. onCancelled cancels that pending call with
 * interruption.
 */
package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Library;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMRemoveAlbumTask extends AsyncTask<String, Void, Result> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<Result> mFuture;
    private final Session mSession;

    public LastFMRemoveAlbumTask(Session session) {
        mSession = session;
    }

    @Override
    protected Result doInBackground(String... strings) {
        Result result = null;

        // Expects the artist and then the album. These reads sit outside the try, so a shorter
        // array throws out of doInBackground instead of yielding null.
        final String artist = strings[0];
        final String album = strings[1];

        try {
            mFuture = executor.submit(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    return Library.removeAlbum(artist, album, mSession);
                }
            });
            // Shutting down after the one submit still lets that call finish but rejects any later
            // submit, so each instance serves a single call.
            executor.shutdown();

            result = mFuture.get(15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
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
    }
}
