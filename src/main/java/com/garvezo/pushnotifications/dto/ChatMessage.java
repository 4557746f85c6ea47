/*
 * Holds one chat message between two users as the push backend returns it. Its static calls read a
 * conversation or send a message through PushService, using the host, cookie and event taken from
 * PushParams. Both calls block on execute() and pass any network or parsing error up to the
 * caller.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.services.PushService;

import java.util.Date;
import java.util.List;

public class ChatMessage {
    private String objectId;
    private long senderId;
    private long recipientId;
    private String text;
    private Date createdAt;
    private Date readOn;

    /**
     * The messages between the two users, both ways, oldest first.
     */
    public static List<ChatMessage> getList(PushParams params, long idSender, long idRecipient) throws Exception {
        // Builds a fresh Retrofit service for each call. Retrofit gives a null body when the
        // server answers with a non-success status, so callers must allow for null.
        return PushService.instance(params.getApiHost()).getChatMessages(params.getAuthCookie(), params.getEventId(), idSender, idRecipient).execute().body();
    }

    /**
     * Sends from the params' user; returns the stored message.
     */
    public static ChatMessage send(PushParams params, long idRecipient, String text) throws Exception {
        // The sender is always params.getUserId(), and the text travels as the request body
        // through the Gson converter.
        return PushService.instance(params.getApiHost()).sendChatMessage(params.getAuthCookie(), params.getEventId(), params.getUserId(), idRecipient, text).execute().body();
    }

    public String getObjectId() {
        return objectId;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getReadOn() {
        return readOn;
    }
}
