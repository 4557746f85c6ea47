package com.raltalix.quavovel;

import com.raltalix.quavovel.application.services.ServiceFactory;

import okhttp3.OkHttpClient;

/**
 * The app's open connections to the backend.
 */
public class QuavovelLiveServer {
    /**
     * Cancels the calls in flight and closes the pooled connections.
     */
    public void disconnect() {
        OkHttpClient client = ServiceFactory.getHttpClient();
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }
}
