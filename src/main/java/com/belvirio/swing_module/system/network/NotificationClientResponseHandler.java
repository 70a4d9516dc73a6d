/*
 * Adds no-op callbacks for a text result and a list result, which getNotificationCount and
 * getNotificationListOperation call on success.
 */
package com.belvirio.swing_module.system.network;

import java.util.List;

public class NotificationClientResponseHandler extends CommonClientResponseHandler {

    public void onSuccess(int statusCode, String resultStr) {
    };

    public void onSuccess(int statusCode, List<?> list) {
    }
}
