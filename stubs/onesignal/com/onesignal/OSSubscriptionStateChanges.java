// Stand-in for the OneSignal 4.x SDK (com.onesignal), which cannot run here: its AAR needs firebase/play-services jars
// that are not served.
package com.onesignal;

public class OSSubscriptionStateChanges {
    private final OSSubscriptionState to;

    public OSSubscriptionStateChanges(OSSubscriptionState to) {
        this.to = to;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
