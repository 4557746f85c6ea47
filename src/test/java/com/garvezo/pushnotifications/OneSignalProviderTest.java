/*
 * Robolectric tests for the push provider against a local BackendServer on port 18958, which
 * serves the Device, PushMessage and chat records. setUp resets the server, clears OneSignal's
 * static app id and observers through reflection, and loads the event. Each test signs a user in,
 * or no user for id 0, and takes the provider from the app. It then checks device registration,
 * message lists, unread counters, chat read marks, and the async forms that answer on the main
 * looper.
 */
package com.garvezo.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.garvezo.pushnotifications.services.PushService;
import com.onesignal.OneSignal;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.server.BackendServer;
import com.raltalix.quavovel.synchro.ContentDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OneSignalProviderTest {
    private BackendServer server;
    private Quavovel app;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18958);
        // Records are reset before every test, since the tests below delete messages and add
        // devices.
        server.reset();
        // OneSignal keeps its app id in a static field. Clearing it makes the next provider
        // initialize again, which the first test relies on to see exactly one registration.
        oneSignal("appId").set(null, null);
        ((List<?>) oneSignal("observers").get(null)).clear();
        app = (Quavovel) RuntimeEnvironment.getApplication();
        // The event read here supplies the IdEvento 1958 and OneSignalAppId os-1958 that the first
        // test expects on the device record.
        app.getApplicationData().setEvento(ContentDownloader.readEvento(app));
    }

    /**
     * These fields are static, which is why the callers use get(null) and set(null, null).
     */
    private static Field oneSignal(String name) throws Exception {
        Field f = OneSignal.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * An id of 0 or less leaves no user signed in; the provider is then fetched from the app.
     */
    private PushProvider signIn(long id) {
        EvtUser u = new EvtUser();
        u.setId(id);
        app.getApplicationData().setUser(id > 0 ? u : null);
        return app.getPushProvider();
    }

    private Map<String, String> device(String userId) throws Exception {
        // Registration happens in the background, so this polls for up to 50 × 100 ms = 5 s and
        // returns null if it times out. Each pass iterates a copy, so the server can add records
        // meanwhile.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            for (Map<String, String> d : new ArrayList<>(server.records("Device"))) {
                if (userId.equals(d.get("UserId"))) return d;
            }
        }
        return null;
    }

    private static List<String> ids(List<PushMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (PushMessage m : messages) ids.add(m.getObjectId());
        return ids;
    }

    @Test
    public void initializeRegistersTheDeviceOncePerAppId() throws Exception {
        PushProvider p = signIn(501);
        // The provider's opened and received callbacks must be the ones installed in OneSignal's
        // static handlers.
        assertEquals(p.getPushOpenedCallback(), oneSignal("notificationOpenedHandler").get(null));
        assertEquals(p.getPushReceivedCallback(), oneSignal("notificationWillShowInForegroundHandler").get(null));
        Map<String, String> device = device("501");
        String playerId = Preferences.instance(app).pushClientDeviceId();
        assertNotNull(playerId);
        // A single Device record shows the first initialize registered exactly once, under the
        // stored player id.
        assertEquals(1, server.records("Device").size());
        assertEquals(playerId, device.get("PlayerId"));
        assertEquals("1958", device.get("IdEvento"));
        assertEquals("os-1958", device.get("OneSignalAppId"));

        // same app id again: no new subscription, nothing registered again
        server.records("Device").clear();
        app.getPushProvider();
        // Waits 1 s for any background registration before asserting that none arrived.
        Thread.sleep(1000);
        assertEquals(0, server.records("Device").size());
        assertEquals(playerId, Preferences.instance(app).pushClientDeviceId());
    }

    @Test
    public void deviceWithoutUserIsOnlyAddedToTheEvent() throws Exception {
        signIn(0);
        // With no user, the device is still registered, under UserId "0".
        assertNotNull(device("0"));
        Thread.sleep(500);
        // After a further wait, the first Device record still carries UserId "0".
        assertEquals("0", server.records("Device").get(0).get("UserId"));
    }

    @Test
    public void pushMessagesForUserOrUdid() throws Exception {
        PushProvider p = signIn(501);
        // User 501 sees messages 101 to 105, and a single message can also be fetched by its id.
        assertEquals(List.of("101", "102", "103", "104", "105"), ids(p.getPushMessages()));
        assertEquals("103", p.getPushMessage(103).getObjectId());

        // With no user, messages follow the device's ANDROID_ID, set here to device-1958, which
        // sees 101, 102 and 107.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1958");
        p = signIn(0);
        assertEquals(List.of("101", "102", "107"), ids(p.getPushMessages()));
        server.records("PushMessage").clear();
        // After the server records are emptied the list is empty, so messages are read from the
        // server on every call.
        assertEquals(0, p.getPushMessages().size());
    }

    @Test
    public void countersReadTheKeysOfUserOrUdid() throws Exception {
        MessagesCount c = signIn(501).getMessagesPendingCount();
        // User 501 has 3 unread messages and 2 unread chats, for a total of 5.
        assertEquals(3, c.messages);
        assertEquals(2, c.chats);
        assertEquals(5, c.total);

        // a device has no chats: the CHAT_ key is missing and chats keeps its default
        c = signIn(0).getMessagesPendingCount();
        assertEquals(2, c.messages);
        assertEquals(0, c.chats);
        assertEquals(2, c.total);
    }

    @Test
    public void readAndDeleteChangeTheUnreadMessages() throws Exception {
        PushProvider p = signIn(501);
        List<PushMessage> list = p.getPushMessages();
        p.setPushMessageAsRead(list.get(2));
        // Reading the third message drops the count from 3 to 2. Deleting 101 then drops it to 1,
        // so 101 was unread.
        assertEquals(2, p.getMessagesPendingCount().messages);
        p.deleteMessage("101");
        assertEquals(List.of("102", "103", "104", "105"), ids(p.getPushMessages()));
        assertEquals(1, p.getMessagesPendingCount().messages);

        // the UDID's read marks are its own
        p = signIn(0);
        // The device starts with 2 unread messages, and deleting 101 and then reading the first
        // remaining message leaves none.
        assertEquals(2, p.getMessagesPendingCount().messages);
        p.deleteMessage("101");
        p.setPushMessageAsRead(p.getPushMessages().get(0));
        assertEquals(0, p.getMessagesPendingCount().messages);
    }

    @Test
    public void chatsBetweenTwoUsers() throws Exception {
        PushProvider p = signIn(501);
        List<ChatMessage> chat = p.getChatMessages(501, 502);
        // The conversation between 501 and 502 has 5 messages; message 0 has a read time and
        // message 3 does not.
        assertEquals(5, chat.size());
        assertEquals("Ciao Marco, ci vediamo allo stand?", chat.get(0).getText());
        assertEquals(502, chat.get(1).getSenderId());
        assertNotNull(chat.get(0).getReadOn());
        assertNull(chat.get(3).getReadOn());

        // recipient before sender: marco -> anna has 2 unread, anna -> marco 1
        assertEquals(2, p.getChatMessagesPendingCount(502, 501));
        assertEquals(1, p.getChatMessagesPendingCount(501, 502));

        // The first recent chat is with user 502, with 2 unread messages and its preview text.
        PushService.RecentChatItem recent = p.getRecentChats().get(0);
        assertEquals(502, recent.idUser);
        assertEquals(2, recent.unread);
        assertEquals("Porto anche il catalogo", recent.text);

        p.setChatMessageAsRead(chat.get(3));
        // Reading message 3, which had no read time, lowers the unread count for recipient 502
        // from 2 to 1.
        assertEquals(1, p.getChatMessagesPendingCount(502, 501));

        // The sent message has the signed-in user 501 as sender and a creation time. It is the
        // sixth of the conversation when read with the ids in the other order.
        ChatMessage sent = p.sendChatMessage("chat", "Anna", 502, "A dopo!");
        assertEquals(501, sent.getSenderId());
        assertNotNull(sent.getCreatedAt());
        assertEquals("A dopo!", p.getChatMessages(502, 501).get(5).getText());
        assertEquals(2, p.getChatMessagesPendingCount(501, 502));
    }

    @Test
    public void asyncFormsAnswerOnTheMainThread() throws Exception {
        PushProvider p = signIn(501);
        final List<Object> got = new ArrayList<>();
        p.getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
            public void done(MessagesCount result) {
                got.add(result.messages);
            }
        });
        p.getChatMessagesPendingCountAsync(502, 501, new AsyncCallback<Integer>() {
            public void done(Integer result) {
                got.add(result);
            }
        });
        p.getPushMessageAsync(104, new AsyncCallback<PushMessage>() {
            public void done(PushMessage result) {
                got.add(result.getObjectId());
            }
        });
        // Polls for up to 5 s and idles the main looper each pass, so the posted done callbacks
        // can run.
        for (int i = 0; i < 50 && got.size() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A set ignores the order in which the callbacks arrived. The messages counter compares as
        // the long 3L, the chat count as the Integer 2.
        assertEquals(Set.of(3L, 2, "104"), new HashSet<>(got));

        // These forms take no callback, so the test waits 1 s and then reads the server state.
        // Reading message 4 lowers the chat count for recipient 502 to 1, and deleting the unread
        // message 103 lowers the message count from 3 to 2.
        p.setChatMessageAsReadAsync(p.getChatMessages(501, 502).get(4));
        p.deleteMessageAsync("103");
        Thread.sleep(1000);
        assertEquals(1, p.getChatMessagesPendingCount(502, 501));
        assertEquals(2, p.getMessagesPendingCount().messages);
    }
}
