/*
 * Keeps one static asynchronous HTTP client shared by all callers; get sends the URL with its
 * query parameters and passes the reply to the given handler.
 */
package com.belvirio.android.system.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class BelvirioAsyncHttpRequestClient {

    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        asyncHttpClient.get(url, params, responseHandler);
    }

}
