package com.talrinia.sdk.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talrinia.sdk.utils.SessionManagement;

/**
 * Asynchronous posts to the emotions API. Handlers are called back on the main thread.
 */
public class EmotionsAPI {

    // Base of every API call; a host or a test may point it at another server.
    public static String BASE_URL = SessionManagement.url_base + "api_mobilev1/";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(BASE_URL + url, params, responseHandler);
    }
}
