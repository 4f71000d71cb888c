/*
 * Downloads the preview image of one Yandex Disk item into a local thumbnail area and reports the
 * local path to a listener. doInBackground appends the value from Tools.getFilePath to the app's
 * thumbnail root and treats the result as a directory. It creates that directory, removes any
 * earlier copy named after the item, and has RestClientUtil fetch the preview into it. Failures
 * are only logged at debug level and leave the path null, so onPostExecute passes either an
 * absolute path or null to the listener registered through setOnResultListener.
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
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.File;
import java.io.IOException;

public class GetYandexThumbPreviewTask extends AsyncTask<YandexDiskItem, String, String> {
    private MusicApp mApp;

    public interface OnResultListener {
        public void onComplete(String result);
    }

    private Credentials mCredentials;

    OnResultListener onResultListener;

    public GetYandexThumbPreviewTask(Credentials credentials, Context ctx) {
        mCredentials = credentials;
        mApp = (MusicApp) ctx.getApplicationContext();
    }

    @Override
    protected String doInBackground(YandexDiskItem... params) {
        String path = null;

        YandexDiskItem item = params[0];
        try {
            String remotePath = Tools.getFilePath(item.getPath());
            String targetPath = mApp.getYandexDiskThumbFolder() + remotePath;
            File folder = new File(targetPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            boolean canStart = true;
            File result = new File(targetPath, item.getName());
            // An existing file is deleted first; if that delete fails, canStart stays false, the
            // download is skipped and null is reported.
            if (result.exists()) {
                canStart = result.delete();
            }
            if (canStart) {
                RestClientUtil.downloadFilePreview(mCredentials, item.getPreview(), result);
                if (result != null)
                    path = result.getAbsolutePath();
            }
        } catch (HttpCodeException ex) {
            Logger.debug(this, ex);
        } catch (IOException | ServerException ex) {
            Logger.debug(this, ex);
        }
        return path;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (onResultListener != null)
            onResultListener.onComplete(result);
    }


    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }

}
