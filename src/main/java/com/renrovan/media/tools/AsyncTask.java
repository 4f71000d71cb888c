package com.renrovan.media.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background work with results on the main thread, in the manner of android.os.AsyncTask:
 * execute runs onPreExecute at once on the calling (main) thread, doInBackground on a shared
 * thread pool, then onPostExecute, or onCancelled instead if the task was cancelled, on the main
 * looper. publishProgress delivers onProgressUpdate on the main looper while not cancelled.
 * Tasks run in parallel, and each instance can be executed once. An exception thrown by
 * doInBackground is not swallowed: it reaches the pool thread's uncaught exception handler.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT + 1, 5));
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1 > CORE_POOL_SIZE ? CPU_COUNT * 2 + 1 : CORE_POOL_SIZE;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            // Daemon threads never keep the process (or a test JVM) alive.
            thread.setDaemon(true);
            return thread;
        }
    };

    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>(128);

    private static final ThreadPoolExecutor EXECUTOR;

    static {
        EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 30, TimeUnit.SECONDS,
                POOL_QUEUE, THREAD_FACTORY);
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FutureTask<Result> mFuture;
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private boolean mExecuted;
    private Params[] mParams;

    public AsyncTask() {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                mTaskInvoked.set(true);
                Result result = null;
                try {
                    result = doInBackground(mParams);
                } catch (Throwable t) {
                    // Delivered as cancelled, then rethrown to the pool thread.
                    mCancelled.set(true);
                    throw t;
                } finally {
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                try {
                    postResultIfNotInvoked(get());
                } catch (InterruptedException ex) {
                    Logger.warning(AsyncTask.this, ex.toString());
                } catch (ExecutionException ex) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", ex.getCause());
                } catch (CancellationException ex) {
                    // Cancelled before doInBackground started: onCancelled still follows.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    /**
     * Call on the main thread. Throws IllegalStateException when the task was executed before.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        if (mExecuted)
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        mExecuted = true;
        onPreExecute();
        mParams = params;
        EXECUTOR.execute(mFuture);
        return this;
    }

    /**
     * Marks the task cancelled; with mayInterruptIfRunning the worker thread is interrupted too.
     * onPostExecute is then never called, onCancelled is. Returns false if the task had already
     * finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * Call from doInBackground; ignored once the task is cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (isCancelled())
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled())
                    onProgressUpdate(values);
            }
        });
    }

    private void postResultIfNotInvoked(Result result) {
        if (!mTaskInvoked.get())
            postResult(result);
    }

    private void postResult(final Result result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled())
                    onCancelled();
                else
                    onPostExecute(result);
            }
        });
    }
}
