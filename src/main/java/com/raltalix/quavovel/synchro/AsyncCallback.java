package com.raltalix.quavovel.synchro;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of a background call: the worker calls notifyDone/notifyError and done/error run on the main thread.
 */
public abstract class AsyncCallback<T> {
    public abstract void done(T result);

    public void error(Exception ex) {
        ex.printStackTrace();
    }

    public void notifyDone(final T result) {
        new Handler(Looper.getMainLooper()).post(() -> done(result));
    }

    public void notifyError(final Exception ex) {
        new Handler(Looper.getMainLooper()).post(() -> error(ex));
    }
}
