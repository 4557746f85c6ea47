// Stand-in for the OneSignal 4.x SDK (com.onesignal), which cannot run here: its AAR needs firebase/play-services jars
// that are not served.
package com.onesignal;

/**
 * complete(notification) tells the SDK to show it; complete(null) drops it.
 */
public class OSNotificationReceivedEvent {
    private final OSNotification notification;
    private OSNotification completed;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification notification) {
        completed = notification;
    }
}
