/*
 * Downloads one Yandex Disk file into a local folder built from the app's local root plus the
 * item's path, and reports start, percentage progress and the resulting File to a listener.
 * doInBackground reuses an existing local copy when its size matches the item's content length.
 * Otherwise it deletes the copy, publishes START_MARK and streams the file through the REST
 * client, turning byte counts into percentages. The File is kept in the result field rather than
 * returned, and onPostExecute uses it together with mException to choose between onComplete and
 * onError.
 */
package com.renrovan.media.tasks.yandex;

import android.content.Context;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.tools.YandexDiskItem;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.renrovan.media.ui.MusicApp;
import com.yandex.disk.rest.DownloadListener;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class YDDownloadItemTask extends AsyncTask<YandexDiskItem, Integer, String> {

    /**
     * Sentinel progress value outside the 0 to 100 percent range, so onProgressUpdate can tell the
     * start signal apart from a real percentage.
     */
    private final static int START_MARK = 999;
    /**
     * Set in doInBackground and read in onPostExecute; a non-null value with no exception stored
     * means success, including the reused-copy case.
     */
    private File result;
    private MusicApp mApp;

    public interface OnResultListener {
        public void onComplete(File result);

        public void onError(Exception error);

        public void onStart();

        public void onProgress(int percent);
    }

    private final Credentials mCredentials;
    private final Context mContext;
    private Exception mException;

    OnResultListener onResultListener;

    public YDDownloadItemTask(Credentials credentials, Context ctx) {
        mCredentials = credentials;
        mContext = ctx;
        mApp = (MusicApp) ctx.getApplicationContext();
    }

    @Override
    protected String doInBackground(YandexDiskItem... params) {
        try {
            YandexDiskItem item = params[0];
            RestClient client = RestClientUtil.getInstance(mCredentials);

            String remotePath = Tools.getFilePath(item.getPath());
            String targetPath = mApp.getYandexDiskLocalFolder() + remotePath;
            File folder = new File(targetPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            result = new File(targetPath, item.getName());
            if (result.exists()) {
                // A local file of the same size counts as already downloaded, so the method
                // returns early without START_MARK or progress, and the listener goes straight to
                // onComplete.
                if (result.length() == item.getContentLength())
                    return result.getAbsolutePath();
                result.delete();
            }

            publishProgress(START_MARK);
            client.downloadFile(item.getPath(), result, new DownloadListener() {
                @Override
                public OutputStream getOutputStream(boolean append) throws IOException {
                    return null;
                }

                @Override
                public void updateProgress(long loaded, long total) {
                    // Float division avoids integer division truncating to zero; for 512 of 2048
                    // bytes this gives 0.25 * 100 = 25.
                    int progress = (int) (((float) loaded / (float) total) * 100);
                    publishProgress(progress);
                    super.updateProgress(loaded, total);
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
        // Checking mException again stops onComplete from firing after onError when a failure
        // happened after result was assigned.
        if (onResultListener != null && result != null && mException == null)
            onResultListener.onComplete(result);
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
