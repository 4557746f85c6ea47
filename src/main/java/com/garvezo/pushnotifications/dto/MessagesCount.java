/*
 * Holds three public counts: messages, chats and a separate total field.
 */
package com.garvezo.pushnotifications.dto;

public class MessagesCount {
    public long messages;
    public long chats;
    public long total;
}
