/*
 * Publishes or unpublishes one Yandex Disk item, depending on the constructor flag, and hands the
 * returned Link to a listener. doInBackground returns the client's Link, or null after storing a
 * caught exception in mException. onPostExecute treats a non-null Link as success and otherwise
 * reports the stored exception.
 */
package com.renrovan.media.tasks.yandex;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;

import java.io.IOException;

public class YDMakePublicTask extends AsyncTask<Void, Void, Link> {

    public interface OnResultListener {
        public void onComplete(Link link);

        public void onError(Exception error);

    }

    private final Credentials mCredentials;
    private final String mPath;
    /**
     * true calls publish and false calls unpublish; both branches deliver their Link to onComplete
     * in the same way.
     */
    private boolean makePublicOrExpire;
    private Exception mException;

    OnResultListener onResultListener;

    public YDMakePublicTask(Credentials credentials, String path, boolean isPublic) {
        mCredentials = credentials;
        mPath = path;
        makePublicOrExpire = isPublic;
    }

    @Override
    protected Link doInBackground(Void... params) {
        try {
            RestClient client = RestClientUtil.getInstance(mCredentials);
            if (makePublicOrExpire)
                return client.publish(mPath);
            else
                return client.unpublish(mPath);
        } catch (HttpCodeException ex) {
            mException = ex;
        } catch (IOException | ServerException ex) {
            mException = ex;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Link res) {
        super.onPostExecute(res);
        // Success is judged by the Link itself, so a null Link returned without an exception
        // reaches neither callback.
        if (res != null) {
            if (onResultListener != null)
                onResultListener.onComplete(res);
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
