// Stand-in for the OneSignal 4.x SDK (com.onesignal), which cannot run here: its AAR needs firebase/play-services jars
// that are not served.
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;
    private final boolean subscribed;

    public OSSubscriptionState(String userId, boolean subscribed) {
        this.userId = userId;
        this.subscribed = subscribed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getUserId() {
        return userId;
    }
}
