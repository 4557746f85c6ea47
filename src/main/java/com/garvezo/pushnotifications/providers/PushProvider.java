/*
 * Defines the contract for a push and chat backend and keeps the state every backend shares: the
 * application context, project number and three SDK callbacks given at construction, plus the app
 * id and params set by initialize. Subclasses supply the blocking server calls, and the final
 * Async wrappers each run one of them on a new thread per call. Wrappers with a result report it,
 * or the thrown exception, to an AsyncCallback on that background thread. Wrappers without a
 * result print any failure and drop it.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;

import java.util.List;

public abstract class PushProvider {
    /**
     * Null until initialize runs, like pushParams; subclasses read both through the getters.
     */
    private String providerAppId;
    private Context applicationContext;
    private String googleProjectNumber;
    private PushParams pushParams;
    private PushOpenedCallback pushOpenedCallback;
    private PushReceivedCallback pushReceivedCallback;
    /**
     * May be null; OneSignalProvider checks it before reporting a device id.
     */
    private DeviceIdReceivedCallback deviceIdReceivedCallback;

    public PushProvider(Context applicationContext, String googleProjectNumber, PushOpenedCallback pushOpenedCallback, PushReceivedCallback pushReceivedCallback, DeviceIdReceivedCallback deviceIdReceivedCallback) {
        this.applicationContext = applicationContext;
        this.googleProjectNumber = googleProjectNumber;
        this.pushOpenedCallback = pushOpenedCallback;
        this.pushReceivedCallback = pushReceivedCallback;
        this.deviceIdReceivedCallback = deviceIdReceivedCallback;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public String getProviderAppId() {
        return providerAppId;
    }

    public PushOpenedCallback getPushOpenedCallback() {
        return pushOpenedCallback;
    }

    public PushReceivedCallback getPushReceivedCallback() {
        return pushReceivedCallback;
    }

    public DeviceIdReceivedCallback getDeviceIdReceivedCallback() {
        return deviceIdReceivedCallback;
    }

    public PushParams getPushParams() {
        return pushParams;
    }

    /**
     * Must be called before the server methods, which read params through getPushParams. Calling
     * it again swaps in the new id and params for later calls.
     */
    public void initialize(String appId, PushParams pushParams) {
        providerAppId = appId;
        this.pushParams = pushParams;
    }

    public abstract List<PushMessage> getPushMessages() throws Exception;

    public abstract PushMessage getPushMessage(long messageId) throws Exception;

    /**
     * Returns at once. The complete and error callbacks are invoked from the new thread, so a
     * caller that touches the UI has to switch threads itself.
     */
    public final void getPushMessageAsync(final long messageId, final AsyncCallback<PushMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushMessage pushMessage = getPushMessage(messageId);
                    // If notifyComplete throws, the catch below sends that exception to
                    // notifyError as well.
                    callback.notifyComplete(pushMessage);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public abstract MessagesCount getMessagesPendingCount() throws Exception;

    public final void getMessagesPendingCountAsync(final AsyncCallback<MessagesCount> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagesCount counters = getMessagesPendingCount();
                    callback.notifyComplete(counters);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public abstract void setPushMessageAsRead(PushMessage pushMessage) throws Exception;

    /**
     * Fire-and-forget: there is no callback, and a failed call is only printed, so the caller
     * cannot tell that it did not happen.
     */
    public final void setPushMessageAsReadAsync(final PushMessage pushMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPushMessageAsRead(pushMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public abstract List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception;

    public abstract int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception;

    /**
     * The count reaches the callback boxed as an Integer.
     */
    public final void getChatMessagesPendingCountAsync(final long idSender, final long idRecipient, final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = getChatMessagesPendingCount(idSender, idRecipient);
                    callback.notifyComplete(count);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public abstract List<PushService.RecentChatItem> getRecentChats() throws Exception;

    public abstract void setChatMessageAsRead(ChatMessage chatMessage) throws Exception;

    public final void setChatMessageAsReadAsync(final ChatMessage chatMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setChatMessageAsRead(chatMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public abstract ChatMessage sendChatMessage(String type, String title, long idRecipient, String text) throws Exception;

    public abstract void deleteMessage(String idMessaggio) throws Exception;

    /**
     * Unlike the other wrappers, this one is not final, so a subclass may override it. Failures
     * are only printed.
     */
    public void deleteMessageAsync(final String idMessaggio) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteMessage(idMessaggio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
