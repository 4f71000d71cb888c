/*
 * Uploads a local file to a Yandex Disk path and reports start, percentage progress and completion
 * to a listener. doInBackground first publishes START_MARK, then asks the REST client for an
 * upload link for the server path and sends the file through it. While sending, it turns byte
 * counts into percentages and exposes the task's cancelled state to the client. Exceptions are
 * logged and kept in mException, and onPostExecute reports either that error or the local File
 * given at construction.
 */
package com.renrovan.media.tasks.yandex;

import android.content.Context;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.renrovan.media.ui.MusicApp;
import com.yandex.disk.rest.ProgressListener;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;

import java.io.File;
import java.io.IOException;

public class YDUploadItemTask extends AsyncTask<Void, Integer, String> {
    private File mLocalFile;
    /**
     * Sentinel outside the 0 to 100 percent range, so onProgressUpdate can tell the start signal
     * from a real percentage.
     */
    private final static int START_MARK = 997;
    private MusicApp mApp;

    public interface OnResultListener {
        public void onComplete(File localFile);

        public void onError(Exception error);

        public void onStart();

        public void onProgress(int percent);
    }

    private final Credentials mCredentials;
    private final String mServerPath;
    private final Context mContext;
    private Exception mException;

    OnResultListener onResultListener;

    public YDUploadItemTask(Credentials credentials, Context ctx, String serverPath, String localFile) {
        mCredentials = credentials;
        mContext = ctx;
        mApp = (MusicApp) ctx.getApplicationContext();
        mServerPath = serverPath;
        mLocalFile = new File(localFile);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Published before any network call, so onStart fires even when getting the upload
            // link fails straight away.
            publishProgress(START_MARK);
            RestClient client = RestClientUtil.getInstance(mCredentials);
            Link link = client.getUploadLink(mServerPath, true);
            client.uploadFile(link, true, mLocalFile, new ProgressListener() {
                @Override
                public void updateProgress(long loaded, long total) {
                    int progress = (int) (((float) loaded / (float) total) * 100);
                    publishProgress(progress);
                }

                @Override
                public boolean hasCancelled() {
                    // Passes the task's cancelled flag to the client so it can check it during the
                    // transfer.
                    return isCancelled();
                }

            });
        } catch (HttpCodeException ex) {
            Logger.error(mContext, ex);
            mException = ex;
        } catch (IOException | ServerException ex) {
            Logger.error(mContext, ex);
            mException = ex;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (mException != null)
            if (onResultListener != null)
                onResultListener.onError(mException);
        // mLocalFile is set in the constructor and never cleared, so success here depends only on
        // no exception having been stored.
        if (onResultListener != null && mLocalFile != null && mException == null)
            onResultListener.onComplete(mLocalFile);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (values[0] == START_MARK) {
            if (onResultListener != null)
                onResultListener.onStart();
        } else {
            if (onResultListener != null)
                onResultListener.onProgress(values[0]);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }
}
