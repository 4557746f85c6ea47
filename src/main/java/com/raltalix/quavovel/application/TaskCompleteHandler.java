package com.raltalix.quavovel.application;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of a service task: the worker calls notifySuccess/notifyFailure, and success/failure run on the main thread.
 */
public abstract class TaskCompleteHandler<T> {
    protected abstract void success(T result);

    protected void failure(Exception e) {
        e.printStackTrace();
    }

    public void notifySuccess(final T result) {
        new Handler(Looper.getMainLooper()).post(() -> success(result));
    }

    public void notifyFailure(final Exception e) {
        new Handler(Looper.getMainLooper()).post(() -> failure(e));
    }
}
