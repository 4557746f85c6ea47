/*
 * OneSignal handler type that Quavovel hands to its push provider for notifications the user
 * opens.
 */
package com.garvezo.pushnotifications.callbacks;

import com.onesignal.OneSignal;

public interface PushOpenedCallback extends OneSignal.OSNotificationOpenedHandler {
}
