/*
 * Copies a URL's bytes into a file and reports the result to a listener. start calls onAdd before
 * execute, so the listener learns of the task while it is still pending. doInBackground marks it
 * running, streams the body in 8 KB chunks and returns the final status. onPostExecute stores that
 * status and only then calls onStop.
 */
package com.renrovan.media.tools.downloader;

import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * One download of a URL into a file on a worker thread. Its status goes from
 * DownloadStatus.STATUS_PENDING through STATUS_RUNNING to STATUS_FINISHED or STATUS_FAILED (a failed
 * file is removed); the listener hears onAdd when it starts and onStop when it ends.
 */
public class DownloadTask extends AsyncTask<Void, Void, Integer> {

    private final String mURL;
    private final File mFile;
    private final DownloadListener<String, DownloadTask> mListener;
    /**
     * Volatile because doInBackground writes it while getStatus may be read from other threads.
     */
    private volatile int mStatus = DownloadStatus.STATUS_PENDING;

    public DownloadTask(String url, File file, DownloadListener<String, DownloadTask> listener) {
        mURL = url;
        mFile = file;
        mListener = listener;
    }

    public void start() {
        mListener.onAdd(this);
        execute();
    }

    public int getStatus() {
        return mStatus;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        mStatus = DownloadStatus.STATUS_RUNNING;
        try {
            File folder = mFile.getParentFile();
            // Failing mkdirs is an error only when the folder is still absent.
            if (folder != null && !folder.exists() && !folder.mkdirs())
                throw new IOException("Folder can not be created: " + folder);
            InputStream in = new URL(mURL).openStream();
            try {
                OutputStream out = new FileOutputStream(mFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                } finally {
                    // The stream is closed in finally so a failed copy releases the file before
                    // the catch block deletes it.
                    out.close();
                }
            } finally {
                in.close();
            }
            return DownloadStatus.STATUS_FINISHED;
        } catch (IOException | RuntimeException ex) {
            Logger.error(this, ex);
            // Removes the partly written file so a failure leaves no truncated download.
            if (mFile.exists() && !mFile.delete())
                Logger.error(this, "Not deleted: " + mFile);
            return DownloadStatus.STATUS_FAILED;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Stored before onStop so the listener reads the final status.
        mStatus = status;
        mListener.onStop(this);
    }
}
