/*
 * Implements the push provider on the OneSignal SDK. initialize points the SDK's static state at
 * the given app id, and the other methods call the HTTP service built from the stored params' API
 * host. Each server call passes the auth cookie, and most also pass the event id and choose
 * between a user-id and a device-id variant by whether the user id is zero. initialize must run
 * first, since every method reads the params it stores. The base class wraps several of these
 * blocking calls in background threads.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;
import com.google.gson.internal.LinkedTreeMap;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.util.List;

public class OneSignalProvider extends PushProvider {
    /**
     * Observer added at the last re-initialization, kept so the next one can remove it before
     * adding its own.
     */
    private OSSubscriptionObserver subscriptionObserver;

    public OneSignalProvider(Context applicationContext, String googleProjectNumber, PushOpenedCallback pushOpenedCallback, PushReceivedCallback pushReceivedCallback, DeviceIdReceivedCallback deviceIdReceivedCallback) {
        super(applicationContext, googleProjectNumber, pushOpenedCallback, pushReceivedCallback, deviceIdReceivedCallback);
    }

    @Override
    public void initialize(String appId, PushParams pushParams) {
        // Stores the app id and params first, so getProviderAppId below already returns the new
        // id.
        super.initialize(appId, pushParams);

        try {
            Class<?> c = OneSignal.class;
            // Reads the SDK's private static app id by reflection. The + "" turns a null into the
            // text null, so an SDK that was never initialized counts as a different id and gets
            // set up.
            Field f = c.getDeclaredField("appId");
            f.setAccessible(true);

            if (!this.getProviderAppId().equalsIgnoreCase(f.get(null) + "")) {
                // Clearing the app id and the initDone flag makes the SDK treat the next init as a
                // first one. When the id already matches, this whole block is skipped and the SDK
                // keeps its current state.
                f.set(null, "");

                f = c.getDeclaredField("initDone");
                f.setAccessible(true);
                f.set(null, false);

                // Consent, app id and the open and foreground handlers are set before
                // initWithContext, so the SDK has them when it starts.
                OneSignal.provideUserConsent(true);
                OneSignal.setAppId(appId);
                OneSignal.setNotificationOpenedHandler(getPushOpenedCallback());
                OneSignal.setNotificationWillShowInForegroundHandler(getPushReceivedCallback());
                // an earlier app id's observer goes, so the device id is reported once
                OneSignal.removeSubscriptionObserver(subscriptionObserver);
                OneSignal.initWithContext(getApplicationContext());

                OneSignal.addSubscriptionObserver(subscriptionObserver = new OSSubscriptionObserver() {
                    @Override
                    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
                        // Reports only transitions into a subscribed state. The id passed on is
                        // the new state's user id.
                        if ((getDeviceIdReceivedCallback() != null)&&(stateChanges.getTo().isSubscribed())) {
                            String userId = stateChanges.getTo().getUserId();
                            getDeviceIdReceivedCallback().notify(userId);
                        }
                    }
                });

                OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<PushMessage> getPushMessages() {
        return PushMessage.getList(getPushParams());
    }

    @Override
    public PushMessage getPushMessage(long messageId) throws Exception {
        return PushMessage.get(getPushParams(), messageId);
    }

    @Override
    public MessagesCount getMessagesPendingCount() throws Exception {
        List<String> userChannels = getPushParams().getUserChannels();
        // Both branches join the channels with commas: for example, [a, b] gives a,b and no
        // channels give an empty string. String.join is used only from Android O on.
        String channels = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? String.join(",", userChannels) : TextUtils.join(",", userChannels);

        Object response;

        String keyPush;
        String keyChat;
        String keyTotal;
        String keyDetail;

        // A zero user id switches to the device-id request and device-keyed counters. For example,
        // event 5 and device id x1 give the key PUSH_5_x1, while user 42 gives PUSH_5_42.
        if (getPushParams().getUserId() == 0) {
            response = PushService.instance(getPushParams().getApiHost()).getTotalNumberOfUnreadMessagesForUser(getPushParams().getAuthCookie(), getPushParams().getEventId(), getPushParams().getUDID(), getPushParams().getLanguage(), channels).execute().body();

            keyPush ="PUSH_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyChat ="CHAT_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyTotal = "TOTAL_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyDetail ="DETAIL_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
        } else {
            response = PushService.instance(getPushParams().getApiHost()).getTotalNumberOfUnreadMessagesForUser(getPushParams().getAuthCookie(), getPushParams().getEventId(), getPushParams().getUserId(), getPushParams().getLanguage(), channels).execute().body();

            keyPush ="PUSH_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyChat ="CHAT_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyTotal = "TOTAL_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyDetail ="DETAIL_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
        }

        MessagesCount messagesCount = new MessagesCount();

        // Only a map response is read; a null or differently shaped body leaves every counter at
        // MessagesCount's defaults.
        if ((response != null)&&response instanceof LinkedTreeMap) {
            LinkedTreeMap theResponse = (LinkedTreeMap) response;

            if (theResponse.containsKey(keyPush)) {
                // Gson stores JSON numbers in a LinkedTreeMap as doubles, so the value's text, for
                // example 3.0, is parsed and rounded to 3. A missing key leaves that counter
                // unchanged.
                messagesCount.messages = Math.round(Double.parseDouble(theResponse.get(keyPush).toString()));
            }

            if (theResponse.containsKey(keyChat)) {
                messagesCount.chats = Math.round(Double.parseDouble(theResponse.get(keyChat).toString()));
            }

            if (theResponse.containsKey(keyTotal)) {
                messagesCount.total = Math.round(Double.parseDouble(theResponse.get(keyTotal).toString()));
            }

            if (theResponse.containsKey(keyDetail)) {
                LinkedTreeMap details = (LinkedTreeMap) theResponse.get(keyDetail);
            }
        }

        return messagesCount;
    }

    @Override
    public void setPushMessageAsRead(PushMessage message) throws Exception {
        // Marks the message read under the device id when no user is set, and under the user id
        // otherwise.
        if (getPushParams().getUserId() == 0) {
            PushService.instance(getPushParams().getApiHost()).setPushMessageAsRead(getPushParams().getAuthCookie(), getPushParams().getEventId(), message.getObjectId(), getPushParams().getUDID()).execute();
        } else {
            PushService.instance(getPushParams().getApiHost()).setPushMessageAsRead(getPushParams().getAuthCookie(), getPushParams().getEventId(), message.getObjectId(), getPushParams().getUserId()).execute();
        }
    }

    @Override
    public List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception {
        return ChatMessage.getList(getPushParams(), idSender, idRecipient);
    }

    @Override
    public int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception {
        // Passes the recipient id before the sender id to the service and unboxes the returned
        // body into the int result.
        return PushService.instance(getPushParams().getApiHost()).getChatMessagesPendingCount(getPushParams().getAuthCookie(), getPushParams().getEventId(), idRecipient, idSender).execute().body();
    }

    @Override
    public List<PushService.RecentChatItem> getRecentChats() throws Exception {
        // Queries by user id only, with no device-id variant, so a zero user id is sent as it is.
        return PushService.instance(getPushParams().getApiHost()).getRecentChats(getPushParams().getAuthCookie(), getPushParams().getEventId(), getPushParams().getUserId()).execute().body();
    }

    @Override
    public void setChatMessageAsRead(ChatMessage message) throws Exception {
        PushService.instance(getPushParams().getApiHost()).setChatMessageAsRead(getPushParams().getAuthCookie(), message.getObjectId()).execute();
    }

    @Override
    public ChatMessage sendChatMessage(String type, String title, long idRecipient, String text) throws Exception {
        return ChatMessage.send(getPushParams(), idRecipient, text);
    }

    @Override
    public void deleteMessage(String idMessaggio) throws Exception {
        // Uses the user-keyed delete when a user is set and the device-keyed one otherwise. The
        // body is read and discarded, so only the completed call matters.
        if (getPushParams().getUserId() != 0)  {
            PushService.instance(getPushParams().getApiHost()).setMessageDeletedUtente(getPushParams().getAuthCookie(), idMessaggio, getPushParams().getEventId(), getPushParams().getUserId()).execute().body();
        } else {
            PushService.instance(getPushParams().getApiHost()).setMessageDeletedUDID(getPushParams().getAuthCookie(), idMessaggio, getPushParams().getEventId(), getPushParams().getUDID()).execute().body();
        }
    }
}
