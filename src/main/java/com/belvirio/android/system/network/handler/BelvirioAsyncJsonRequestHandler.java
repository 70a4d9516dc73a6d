package com.belvirio.android.system.network.handler;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Response handler of BelvirioHttpRequest's asynchronous JSON posts; callers extend it.
 */
public class BelvirioAsyncJsonRequestHandler extends JsonHttpResponseHandler {
}
