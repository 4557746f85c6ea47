/*
 * OneSignal handler type for notifications that arrive while the app is in the foreground.
 */
package com.garvezo.pushnotifications.callbacks;

import com.onesignal.OneSignal;

public interface PushReceivedCallback extends OneSignal.OSNotificationWillShowInForegroundHandler {
}
