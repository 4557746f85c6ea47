/*
 * Called with the device id that the push provider assigns; Quavovel stores it and registers the
 * device with the event.
 */
package com.garvezo.pushnotifications.callbacks;

public interface DeviceIdReceivedCallback {
    void notify(String userId);
}
