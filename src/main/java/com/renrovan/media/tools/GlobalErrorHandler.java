package com.renrovan.media.tools;

import android.content.Context;
import android.os.Environment;

import com.renrovan.media.R;

import java.io.File;

/**
 * Logs every uncaught exception through Logger.error (so it lands in the log file when
 * Logger.WRITE_TO_FILE is on), then hands it to the handler that was the default before this one
 * was created, which normally ends the process.
 */
public class GlobalErrorHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_FILE_NAME = "log.txt";

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * Must be created before it is installed, so that the previous default handler is captured.
     * Also points Logger at <external storage>/<R.string.app_path>/log.txt.
     */
    public GlobalErrorHandler(Context context) {
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        File home = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_path));
        Logger.sLogFile = new File(home, LOG_FILE_NAME);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logger.error(this, "Uncaught exception in thread " + thread.getName());
            Logger.error(this, ex);
        } catch (Throwable ignored) {
            // Logging must not hide the original crash.
        }
        if (mPreviousHandler != null && mPreviousHandler != this)
            mPreviousHandler.uncaughtException(thread, ex);
    }
}
