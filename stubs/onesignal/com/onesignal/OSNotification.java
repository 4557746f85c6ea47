// Stand-in for the OneSignal 4.x SDK (com.onesignal), which cannot run here: its AAR needs firebase/play-services jars
// that are not served.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final int androidNotificationId;
    private final JSONObject additionalData;

    public OSNotification(int androidNotificationId, JSONObject additionalData) {
        this.androidNotificationId = androidNotificationId;
        this.additionalData = additionalData;
    }

    public int getAndroidNotificationId() {
        return androidNotificationId;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
