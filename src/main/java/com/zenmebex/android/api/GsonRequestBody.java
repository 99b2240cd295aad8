package com.zenmebex.android.api;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Request bodies that carry an object as JSON.
 */
public class GsonRequestBody {
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static RequestBody createFromObject(Object object) {
        // Written with Gson's defaults, so null fields are left out. The body is encoded as UTF-8.
        return RequestBody.create(JSON, new Gson().toJson(object));
    }
}
