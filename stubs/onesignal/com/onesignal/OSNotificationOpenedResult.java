// Stand-in for the OneSignal 4.x SDK (com.onesignal), which cannot run here: its AAR needs firebase/play-services jars
// that are not served.
package com.onesignal;

public class OSNotificationOpenedResult {
    private final OSNotification notification;

    public OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
