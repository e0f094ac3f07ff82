package com.tortavel.makeupcontouring.utilities;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous GET requests through one shared OkHttp client.
 */
public class HttpUtil {

    /**
     * One client for every call, so all requests share its connection and thread pools.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Queues a GET of the url; the callback runs on an OkHttp thread.
     */
    public static void get(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }
}
