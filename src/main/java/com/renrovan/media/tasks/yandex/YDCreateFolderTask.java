/*
 * Creates a folder at a given Yandex Disk path through the shared REST client and reports success
 * or failure to an optional listener. doInBackground stores any caught exception in mException and
 * returns a flag. onPostExecute reads both, calling onComplete on true and onError with the stored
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

public class YDCreateFolderTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnResultListener {
        public void onComplete();

        public void onError(Exception error);

    }

    private final Credentials mCredentials;
    private final String mPath;
    /**
     * Set only in doInBackground's catch blocks and read in onPostExecute to choose the error
     * callback.
     */
    private Exception mException;

    OnResultListener onResultListener;

    public YDCreateFolderTask(Credentials credentials, String path) {
        mCredentials = credentials;
        mPath = path;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RestClient client = RestClientUtil.getInstance(mCredentials);
            client.makeFolder(mPath);
            return true;
        } catch (HttpCodeException ex) {
            mException = ex;
        } catch (IOException | ServerException ex) {
            mException = ex;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);
        if (res == true) {
            if (onResultListener != null)
                onResultListener.onComplete();
        } else {
            // false is returned only after a catch has stored an exception, so this check passes
            // for every failure those catches handle.
            if (mException != null)
                if (onResultListener != null)
                    onResultListener.onError(mException);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }
}
