/*
 * Moves one Yandex Disk item from a source path to a destination path in a single REST move call
 * and tells a listener the new path. Caught failures are kept in mException for onPostExecute.
 * onPostExecute calls onComplete with the destination on true and onError with the stored
 * exception on false.
 */
package com.renrovan.media.tasks.yandex;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.IOException;

public class YDRenameMoveTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnResultListener {
        public void onComplete(String newPath);

        public void onError(Exception error);

    }

    private final Credentials mCredentials;
    private final String mSrcPath;
    private final String mDstPath;
    private Exception mException;

    OnResultListener onResultListener;

    public YDRenameMoveTask(Credentials credentials, String srcPath, String dstPath) {
        mCredentials = credentials;
        mSrcPath = srcPath;
        mDstPath = dstPath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RestClient client = RestClientUtil.getInstance(mCredentials);
            client.move(mSrcPath, mDstPath, false);
            return true;
        } catch (HttpCodeException ex) {
            mException = ex;
        } catch (IOException | ServerException ex) {
            mException = ex;
        }
        // Reached only after one of the catches has stored an exception.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);
        if (res == true) {
            if (onResultListener != null)
                onResultListener.onComplete(mDstPath);
        } else {
            if (mException != null)
                if (onResultListener != null)
                    onResultListener.onError(mException);
        }
    }


    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }
}
