package com.raltalix.quavovel.application.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ServiceFactory {
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * One client for the whole app, so connections and threads are shared.
     */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }
}
