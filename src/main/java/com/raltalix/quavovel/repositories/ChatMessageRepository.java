/*
 * Keeps one message list per recipient id for the life of the process, creating it on first
 * request. The list is replaced as a whole through setData.
 */
package com.raltalix.quavovel.repositories;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.Quavovel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages exchanged with one recipient: the list the chat screen shows.
 */
public class ChatMessageRepository {
    /**
     * Entries are never removed, so every recipient id asked for keeps its repository until the
     * process ends.
     */
    private static final Map<Long, ChatMessageRepository> instances = new HashMap<Long, ChatMessageRepository>();

    private List<ChatMessage> data = new ArrayList<ChatMessage>();

    /**
     * Because the method is synchronized, two threads asking for the same new id get one shared
     * instance.
     */
    public static synchronized ChatMessageRepository instance(Quavovel app, long idRecipient) {
        ChatMessageRepository repository = instances.get(idRecipient);
        if (repository == null) {
            repository = new ChatMessageRepository();
            instances.put(idRecipient, repository);
        }
        return repository;
    }

    public List<ChatMessage> getData() {
        return data;
    }

    /**
     * Only the reference is stored, so later changes to the caller's list show through getData.
     */
    public void setData(List<ChatMessage> data) {
        this.data = data;
    }
}
