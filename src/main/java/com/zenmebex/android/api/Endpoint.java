/*
 * Sends requests through one shared OkHttpClient. Each call blocks until the response headers
 * arrive. The caller owns the returned Response and must close it, as FetchResource does. Non-2xx
 * answers come back as normal responses, not exceptions.
 */
package com.zenmebex.android.api;

import java.io.IOException;
import java.net.URI;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The gathering's server. Calls block, so they are made off the main thread.
 */
public class Endpoint {
    private final OkHttpClient client = new OkHttpClient();

    public Response get(URI uri) throws IOException {
        return execute(new Request.Builder().url(uri.toString()).build());
    }

    public Response post(URI uri, RequestBody body) throws IOException {
        return execute(new Request.Builder().url(uri.toString()).post(body).build());
    }

    /**
     * A MultipartBody is a RequestBody, so this is a plain POST with that body.
     */
    public Response multipartPost(URI uri, MultipartBody body) throws IOException {
        return post(uri, body);
    }

    private Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
