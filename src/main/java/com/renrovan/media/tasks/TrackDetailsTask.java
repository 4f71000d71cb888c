/*
 * Fills in a remote track's size and estimated bitrate. doInBackground asks HttpTools for the byte
 * size at the track's URL on a private executor and waits at most 7 seconds. It stores a
 * human-readable size and, when the constructor's duration is positive, a bitrate bucket from
 * normalizeBitrate, both on the same Track object. onPostExecute hands the track to the listener.
 */
package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.Track;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TrackDetailsTask extends AsyncTask<Track, Void, Track> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<Track> mFuture;
    private int mDuration;
    OnResultListener onResultListener;

    public TrackDetailsTask(int duration) {
        mDuration = duration;
    }

    @Override
    protected Track doInBackground(Track... tracks) {
        Track result;

        final Track item = tracks[0];

        try {
            mFuture = executor.submit(new Callable<Track>() {
                @Override
                public Track call() throws Exception {
                    long sizeLong = HttpTools.tryGetFileSize(new URL(item.getURL()));

                    if (sizeLong > 0) {
                        String sizeHuman = Tools.toHumanSize(sizeLong);
                        item.setSize(sizeHuman);

                        // получить битрейт
                        if (mDuration > 0) {
                            // Bits divided by duration times 1000, which is kbit/s when the
                            // duration is in seconds: 4,800,000 bytes over 240 gives 38,400,000 /
                            // 240,000 = 160, which stays "160".
                            int br = (int) ((sizeLong * 8) / (mDuration * 1000));
                            String brHuman = normalizeBitrate(br);
                            item.setBitrate(brHuman);
                        }
                    }

                    return item;
                }
            });
            executor.shutdown();

            result = mFuture.get(7, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            if (mFuture != null)
                mFuture.cancel(true);

            // The input track is returned on failure. Because the callable mutates that same
            // object, a size set before a timeout may still be on it.
            result = item;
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
    protected void onPostExecute(Track track) {
        super.onPostExecute(track);

        if (onResultListener != null) {
            onResultListener.onComplete(track);
        }
    }

    public interface OnResultListener {
        void onComplete(Track track);
    }

    /**
     * Buckets an estimate. Values below 80 keep their raw number (75 gives "75") and 80 to 120
     * give "96". Above that, values up to 140 give "128", up to 180 "160", up to 200 "192", up to
     * 240 "224" and up to 300 "256", and anything higher gives "320". The first chain covers
     * values up to 120 and the second everything above.
     */
    private String normalizeBitrate(int br) {
        String result = "128";

        if (br < 80) {
            result = String.valueOf(br);
        } else if (br <= 120) {
            result = "96";
        }

        if (120 < br && br <= 140) {
            result = "128";
        } else if (140 < br && br <= 180) {
            result = "160";
        } else if (180 < br && br <= 200) {
            result = "192";
        } else if (200 < br && br <= 240) {
            result = "224";
        } else if (240 < br && br <= 300) {
            result = "256";
        } else if (300 < br) {
            result = "320";
        }

        return result;
    }

    public void setOnResultListener(OnResultListener onResultListener_) {
        onResultListener = onResultListener_;
    }
}
