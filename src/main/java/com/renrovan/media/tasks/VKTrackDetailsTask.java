/*
 * Estimates a VK audio's bitrate from the byte size at its URL and the duration given to the
 * constructor, then passes the resulting string to an optional listener. The size request runs on
 * a private executor with a 7-second wait. A non-positive size or duration, or any failure, yields
 * an empty string. onCancelled interrupts the pending request.
 */
package com.renrovan.media.tasks;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.vk.sdk.api.model.VKApiAudio;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VKTrackDetailsTask extends AsyncTask<VKApiAudio, Void, String> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<String> mFuture;
    private int mDuration;

    public VKTrackDetailsTask(int duration) {
        mDuration = duration;
    }

    @Override
    protected String doInBackground(VKApiAudio... tracks) {
        String result;

        final VKApiAudio item = tracks[0];

        try {
            mFuture = executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    String bitRate = "";

                    long sizeLong = HttpTools.tryGetFileSize(new URL(item.url));

                    if (sizeLong > 0 && mDuration > 0) {
                        // получить битрейт
                        int br = (int) ((sizeLong * 8) / (mDuration * 1000));
                        bitRate = normalizeBitrate(br);
                    }

                    return bitRate;
                }
            });
            executor.shutdown();

            result = mFuture.get(7, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            if (mFuture != null)
                mFuture.cancel(true);

            // This is the same empty string as for an unknown size, so the listener cannot tell a
            // failure from missing data.
            result = "";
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
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (onResultListener != null) {
            onResultListener.onComplete(result);
        }
    }

    public interface OnResultListener {
        void onComplete(String bitrate);
    }

    /**
     * Maps 121 to 140 to "128", 141 to 180 to "160", and so on up to "320" for anything above 300.
     * Values below 80 stay as their exact number, and 80 to 120 become "96".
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

    OnResultListener onResultListener;

    public void setOnResultListener(OnResultListener onResultListener_) {
        onResultListener = onResultListener_;
    }
}
