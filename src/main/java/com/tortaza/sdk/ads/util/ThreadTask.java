/*
 * Base for one-shot background jobs: a subclass supplies doInBackground, and start() runs it on
 * this thread. When doInBackground returns or throws an Exception, one of onCancel, onCompleted or
 * onFailed is posted to the main thread.
 */
package com.tortaza.sdk.ads.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on this thread and delivers the outcome on the main looper.
 */
public abstract class ThreadTask<Result> extends Thread {

    /**
     * volatile so a cancel() from another thread is seen by run() and by the posted callbacks.
     */
    private volatile boolean canceled;
    private final Handler handler;

    public ThreadTask() {
        // Bound to the main looper whatever thread constructs the task, so every callback lands on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void run() {
        // A task cancelled before it starts skips doInBackground entirely and only reports
        // onCancel.
        if (isCancelled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCancel();
                }
            });
        } else {
            try {
                final Result result = doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because cancel() may be called while
                        // doInBackground runs; a late cancel then replaces the result callback
                        // with onCancel.
                        if (isCancelled()) {
                            onCancel();
                        } else {
                            onCompleted(result);
                        }
                    }
                });
            } catch (final Exception e) {
                // Only Exception is caught, so an Error thrown by doInBackground posts no callback
                // at all.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            onCancel();
                        } else {
                            onFailed(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Default does nothing; override to react to cancellation.
     */
    protected void onCancel() {

    }

    protected abstract Result doInBackground() throws Exception;

    protected abstract void onCompleted(Result result);

    protected abstract void onFailed(Exception e);

    public final void cancel() {
        this.canceled = true;
    }

    public final boolean isCancelled() {
        return canceled;
    }

}
