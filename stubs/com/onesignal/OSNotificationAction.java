// Stand-in for the OneSignal push SDK, 3.x API (not served).
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;
}
