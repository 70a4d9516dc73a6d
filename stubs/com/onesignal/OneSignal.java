// Stand-in for the OneSignal push SDK, 3.x API (not served). A push service is not rebuilt: init
// gives the device an id of its own and keeps the handlers and the subscription flag; it delivers
// no notification by itself.
package com.onesignal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static String userId;
    private static boolean subscription = true;
    private static int inFocusDisplaying;
    static NotificationOpenedHandler openedHandler;
    static NotificationReceivedHandler receivedHandler;
    private static final List<OSSubscriptionObserver> observers = new ArrayList<>();

    public static class Builder {
        private NotificationOpenedHandler opened;
        private NotificationReceivedHandler received;

        Builder(Context context) {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplaying = option.ordinal();
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public void init() {
            openedHandler = opened;
            receivedHandler = received;
            if (userId == null) {
                // The id is a random UUID made on the device, where the SDK gets its player id
                // from OneSignal's servers.
                userId = UUID.randomUUID().toString();
            }
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
    }

    public static void setInFocusDisplaying(int displayOption) {
        inFocusDisplaying = displayOption;
    }

    public static void setSubscription(boolean enable) {
        OSSubscriptionState from = subscriptionState();
        subscription = enable;
        OSSubscriptionState to = subscriptionState();
        if (from.getSubscribed() != to.getSubscribed()) {
            List<OSSubscriptionObserver> copy;
            synchronized (OneSignal.class) {
                copy = new ArrayList<>(observers);
            }
            for (OSSubscriptionObserver observer : copy) {
                observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(from, to));
            }
        }
    }

    private static OSSubscriptionState subscriptionState() {
        // Subscribed depends only on the flag and the id here, while the SDK also needs a push
        // token and notification permission.
        return new OSSubscriptionState(userId, subscription && userId != null);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscriptionState());
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        if (userId != null) {
            // The registration id is always null here, where the SDK passes the push token.
            handler.idsAvailable(userId, null);
        }
    }
}
