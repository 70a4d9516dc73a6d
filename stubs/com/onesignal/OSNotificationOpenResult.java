// Stand-in for the OneSignal push SDK, 3.x API (not served).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
