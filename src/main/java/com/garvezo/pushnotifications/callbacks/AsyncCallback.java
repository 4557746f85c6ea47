package com.garvezo.pushnotifications.callbacks;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of a PushProvider Async call: the worker thread calls notifyComplete/notifyError, and done/error run on the
 * main thread, so they may change views.
 */
public abstract class AsyncCallback<T> {
    public abstract void done(T result);

    public void error(Exception e) {
        e.printStackTrace();
    }

    public void notifyComplete(final T result) {
        new Handler(Looper.getMainLooper()).post(() -> done(result));
    }

    public void notifyError(final Exception e) {
        new Handler(Looper.getMainLooper()).post(() -> error(e));
    }
}
