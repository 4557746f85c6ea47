package com.raltalix.quavovel.domain.services;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.repositories.ChatMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat with one recipient through the app's push provider. Work runs on a thread; results reach the callback on
 * the main thread.
 */
public class ChatMessagesService {

    /**
     * The recipient's messages are kept in the repository, and the callback gets the repository's list.
     */
    public static void load(final Quavovel app, final long idRecipient, final AsyncCallback<List<ChatMessage>> callback) {
        new Thread(() -> {
            try {
                List<ChatMessage> messages = app.getPushProvider().getChatMessages(app.getApplicationData().ID_USER(), idRecipient);
                ChatMessageRepository repository = ChatMessageRepository.instance(app, idRecipient);
                repository.setData(messages == null ? new ArrayList<ChatMessage>() : new ArrayList<ChatMessage>(messages));
                callback.notifyDone(repository.getData());
            } catch (Exception e) {
                callback.notifyError(e);
            }
        }).start();
    }

    /**
     * The sent message is handed to the callback; the screen appends it to the list it shows, which is the
     * repository's list.
     */
    public static void send(final Quavovel app, final long idRecipient, final String text, final AsyncCallback<ChatMessage> callback) {
        new Thread(() -> {
            try {
                EvtUser user = app.getApplicationData().USER_FULL();
                String title = user == null ? "" : user.getNome() + " " + user.getCognome();
                callback.notifyDone(app.getPushProvider().sendChatMessage("chat", title, idRecipient, text));
            } catch (Exception e) {
                callback.notifyError(e);
            }
        }).start();
    }
}
