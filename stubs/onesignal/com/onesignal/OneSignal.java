// Stand-in for the OneSignal 4.x SDK (com.onesignal), which cannot run here: its AAR needs firebase/play-services jars
// that are not served.
package com.onesignal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * No delivery service here: notifications reach the app only through the stored handlers.
 */
public class OneSignal {
    static String appId;
    private static boolean initDone;
    private static boolean userConsent;
    private static boolean unsubscribeWhenDisabled;
    private static OSNotificationOpenedHandler notificationOpenedHandler;
    private static OSNotificationWillShowInForegroundHandler notificationWillShowInForegroundHandler;
    private static OSSubscriptionState subscriptionState;
    private static final List<OSSubscriptionObserver> observers = new ArrayList<>();

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public static void provideUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        notificationWillShowInForegroundHandler = handler;
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean set) {
        unsubscribeWhenDisabled = set;
    }

    /**
     * Subscribes this device with a generated player id and tells the observers; once, until initDone is cleared.
     */
    public static synchronized void initWithContext(Context context) {
        // Init is skipped here until provideUserConsent(true) has been called, whereas the
        // OneSignal SDK asks for consent only after setRequiresUserPrivacyConsent(true).
        if (initDone || appId == null || appId.isEmpty() || !userConsent) {
            return;
        }
        initDone = true;
        // The player id is a random UUID made on the device, not one assigned by the OneSignal
        // service.
        subscriptionState = new OSSubscriptionState(UUID.randomUUID().toString(), true);
        for (OSSubscriptionObserver observer : new ArrayList<>(observers)) {
            observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(subscriptionState));
        }
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
        if (subscriptionState != null) {
            observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(subscriptionState));
        }
    }

    public static synchronized void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.remove(observer);
    }
}
