/*
 * Deletes one item at a Yandex Disk path and reports back to a listener. It echoes the display
 * name and collection flag given at construction so the caller can tell what was removed.
 * doInBackground calls the REST client and stores any caught exception. onPostExecute sends a true
 * result to onComplete and a false one to onError with that exception.
 */
package com.renrovan.media.tasks.yandex;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.IOException;

public class YDDeleteItemTask extends AsyncTask<Void, Void, Boolean> {
    public interface OnResultListener {
        public void onComplete(boolean isCollection,String displayName);

        public void onError(Exception error);
    }

    private final String mDisplayName;
    private final Credentials mCredentials;
    private final String mPath;
    /**
     * Not used for the request itself; it is only passed back through onComplete.
     */
    private final boolean mIsCollection;
    private Exception mException;

    OnResultListener onResultListener;

    public YDDeleteItemTask(Credentials credentials, String path, String displayName, boolean isCollection) {
        mCredentials = credentials;
        mPath = path;
        mDisplayName = displayName;
        this.mIsCollection = isCollection;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RestClient client = RestClientUtil.getInstance(mCredentials);
            client.delete(mPath, false);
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
                onResultListener.onComplete(this.mIsCollection,mDisplayName);
        } else {
            // With no listener set the error is dropped silently, since this task neither logs nor
            // rethrows it.
            if (mException != null)
                if (onResultListener != null)
                    onResultListener.onError(mException);
        }
    }


    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }
}
