/*
 * Base callback type whose four methods do nothing, so callers override only the results they use.
 */
package com.belvirio.swing_module.system.network;

import java.util.Map;

public class CommonClientResponseHandler {

    public void onSuccess() {
    };

    public void onSuccess(int statusCode, Map<String, Object> resultJsonObject) {
    };

    public void onSuccess(int statusCode, boolean result) {
    }

    public void onFailure(String exceptionMsg) {
    };
}
