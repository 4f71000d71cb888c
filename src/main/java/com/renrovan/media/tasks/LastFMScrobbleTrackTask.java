/*
 * Scrobbles one track, given as artist then name, for the session through Track.scrobble. The call
 * runs on a private executor with a 15-second wait and returns the ScrobbleResult, or null when
 * the call throws, times out or is interrupted. onCancelled interrupts the pending call.
 */
package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;

import de.umass.lastfm.Session;
import de.umass.lastfm.Track;
import de.umass.lastfm.scrobble.ScrobbleResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMScrobbleTrackTask extends AsyncTask<String, Void, ScrobbleResult> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<ScrobbleResult> mFuture;
    private final Session mSession;

    public LastFMScrobbleTrackTask(Session session) {
        mSession = session;
    }

    @Override
    protected ScrobbleResult doInBackground(String... strings) {
        ScrobbleResult result = null;

        final String artist = strings[0];
        final String name = strings[1];

        try {
            mFuture = executor.submit(new Callable<ScrobbleResult>() {
                @Override
                public ScrobbleResult call() throws Exception {
                    // Seconds since the epoch, taken when the call actually runs; for example,
                    // 1,234,567,890,123 ms becomes 1,234,567,890.
                    int timestamp = (int) (System.currentTimeMillis() / 1000);
                    return Track.scrobble(artist, name, timestamp, mSession);
                }
            });
            executor.shutdown();

            // Timeout, execution and interruption exceptions all end in the catch, so callers see
            // only a null result.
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
}
