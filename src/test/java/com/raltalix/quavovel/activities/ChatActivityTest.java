/*
 * Robolectric tests of ChatActivity, with anna signed in against the BackendServer on port 18958
 * and 502 as the chat partner. chats is the server's live ChatMessage list. Tests add records to
 * it to simulate incoming messages and read it back to check what the app sent or marked read.
 * Work done off the main thread shows up only after await, open or an idle call has run the main
 * looper, so the tests check results after those calls.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.services.EvtUserProfileService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private BackendServer server;
    private Quavovel app;
    private List<Map<String, String>> chats;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18958);
        server.reset();
        app = (Quavovel) RuntimeEnvironment.getApplication();
        // The login and profile load run before any test so that ChatActivity finds a signed-in
        // user and the profile fields that decide the title.
        app.getService(EvtUserService.class).login("anna", "pwd1", Utility.getDeviceId(app), true);
        app.getService(EvtUserProfileService.class).load();
        chats = server.records("ChatMessage");
    }

    /**
     * Up to 1000 rounds, each sleeping 10 ms in real time and advancing the main looper by 100 ms.
     * That allows about 10 seconds for background threads. After the last round the condition is
     * asserted, so a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The id is passed as a long, because an int argument widens to the long putExtra, and the
     * activity reads it as a long.
     */
    private Intent chat(long idUser) {
        return new Intent(app, ChatActivity.class).putExtra("idUser", idUser);
    }

    /**
     * Waits until the activity either finishes, as it does for an unknown recipient, or has drawn
     * at least one row. The extra 600 ms lets delayed main-thread posts run before the test
     * inspects the screen.
     */
    private ChatActivity open(Intent intent) throws Exception {
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        await(() -> a.isFinishing() || list(a).getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    private static ListView list(ChatActivity a) {
        return a.findViewById(R.id.lvChat);
    }

    /**
     * Returns null when the title view is not VISIBLE, which the last case of
     * titleFromExtraOrVisibleProfileNames relies on.
     */
    private static String title(ChatActivity a) {
        TextView tv = a.findViewById(R.id.tvTitoloList);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    /**
     * A ListView holds child views only for its visible rows, so the adapter position is shifted
     * by the first visible position. For example, position 4 with row 2 at the top is child 2.
     */
    private static View row(ListView lv, int position) {
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Adds a record to the server's list. Any text field left empty here, such as ReadOn, stays as
     * an empty string, and the tests read that as not yet read.
     */
    private void addChat(String id, String sender, String recipient, String text) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ObjectId", id);
        m.put("IdEvento", "1958");
        m.put("SenderId", sender);
        m.put("RecipientId", recipient);
        m.put("Text", text);
        m.put("CreatedAt", "2023-05-10T10:00:00");
        m.put("ReadOn", "");
        chats.add(m);
    }

    /**
     * Reads ReadOn from the server's copy. An id that is not present throws AssertionError with
     * that id, so the test fails instead of getting null.
     */
    private String readOn(String id) {
        for (Map<String, String> m : chats) {
            if (id.equals(m.get("ObjectId")))
                return m.get("ReadOn");
        }
        throw new AssertionError(id);
    }

    /**
     * Keys ending in FIRSTNAME take first and keys ending in LASTNAME take last. Every other
     * field, the user name included, takes user. The profile is reloaded so that the app sees the
     * new visibility before the next open.
     */
    private void profileVisibility(String first, String last, String user) throws Exception {
        for (Map<String, String> f : server.records("EvtUserProfileField")) {
            String key = f.get("CustomFieldKey");
            f.put("Visible", key.endsWith("FIRSTNAME") ? first : key.endsWith("LASTNAME") ? last : user);
        }
        app.getService(EvtUserProfileService.class).load();
    }

    @Test
    public void opensTheChatWithTheRecipientAndItsMessages() throws Exception {
        ChatActivity a = open(chat(502));

        // The adapter holds the partner's five server messages. The loading dialog must exist and
        // be closed once they arrive.
        assertEquals("Chat con Marco Bianchi", title(a));
        assertEquals(5, list(a).getAdapter().getCount());
        assertEquals("Porto anche il catalogo", text(row(list(a), 4), R.id.textview_message_received));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotNull(wait);
        assertFalse(wait.isShowing());
    }

    @Test
    public void unknownRecipientClosesTheScreen() throws Exception {
        assertTrue(open(chat(999)).isFinishing());
    }

    @Test
    public void titleFromExtraOrVisibleProfileNames() throws Exception {
        // A CHAT_TITLE extra replaces the computed title. With only the first name visible the
        // title keeps a trailing space, as in "Chat con Marco ". With only the last name it has
        // two spaces. With neither, the user name marco is used. With nothing visible, no title is
        // shown.
        assertEquals("Stand 4", title(open(chat(502).putExtra("CHAT_TITLE", "Stand 4"))));
        profileVisibility("true", "false", "true");
        assertEquals("Chat con Marco ", title(open(chat(502))));
        profileVisibility("false", "true", "true");
        assertEquals("Chat con  Bianchi", title(open(chat(502))));
        profileVisibility("false", "false", "true");
        assertEquals("Chat con marco", title(open(chat(502))));
        profileVisibility("false", "false", "false");
        assertEquals(null, title(open(chat(502))));
    }

    @Test
    public void ownAndReceivedBubbles() throws Exception {
        ListView lv = list(open(chat(502)));

        // Each row holds both bubble layouts and hides one of them. Row 2 is a message anna sent,
        // and row 3 one she received.
        View own = row(lv, 2), received = row(lv, 3);
        assertEquals(View.VISIBLE, own.findViewById(R.id.layout_chat_sent).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.layout_chat_received).getVisibility());
        assertEquals(View.GONE, received.findViewById(R.id.layout_chat_sent).getVisibility());
        assertEquals(View.VISIBLE, received.findViewById(R.id.layout_chat_received).getVisibility());
        assertEquals("Alle 11", text(own, R.id.textview_message_sent));
        assertEquals("Perfetto", text(received, R.id.textview_message_received));
        // an older message shows date and time
        assertTrue(text(received, R.id.textview_date_time_received).contains(", "));
    }

    @Test
    public void onlyUnreadReceivedMessagesAreMarkedRead() throws Exception {
        open(chat(502));

        // c4 and c5 must get a read time, c2 must keep the time it already had, and c3 must stay
        // empty.
        await(() -> !readOn("c4").isEmpty() && !readOn("c5").isEmpty());
        assertEquals("2023-05-10T09:20:00", readOn("c2"));
        // The pause gives a late update to c3 the time to show up before the assertion.
        Thread.sleep(200);
        assertEquals("", readOn("c3"));
    }

    @Test
    public void sendAppendsTheMessageAndEmptyTextIsNotSent() throws Exception {
        ChatActivity a = open(chat(502));
        ListView lv = list(a);
        EditText et = a.findViewById(R.id.etMessage);

        et.setText("Arrivo subito");
        a.findViewById(R.id.btnSend).performClick();
        // The text box is cleared right on click, before the send finishes on its thread.
        assertEquals("", et.getText().toString());
        await(() -> lv.getAdapter().getCount() == 6);
        assertEquals(6, chats.size());
        assertEquals("Arrivo subito", chats.get(5).get("Text"));
        // 501 is the signed-in user, the recipient of the records added by addChat.
        assertEquals("501", chats.get(5).get("SenderId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View last = row(lv, 5);
        assertEquals("Arrivo subito", text(last, R.id.textview_message_sent));
        // sent today: time only
        assertFalse(text(last, R.id.textview_date_time_sent).contains(", "));

        // A click with the box now empty must send nothing: after 200 ms and an idle, the server
        // and the list still have six messages.
        a.findViewById(R.id.btnSend).performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, chats.size());
        assertEquals(6, lv.getAdapter().getCount());
    }

    @Test
    public void chatPushRefreshesTheListAndRemovesTheNotification() throws Exception {
        ListView lv = list(open(chat(502)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification 7 is posted first so the test can see the chat push remove it.
        nm.notify(7, new Notification.Builder(app, "chat").build());

        addChat("c6", "502", "501", "Sono allo stand");
        OSNotification notification = new OSNotification(7, null);
        // A push received in the foreground makes the open chat load again and pick up c6. It must
        // also remove the notification, leaving the manager empty.
        app.getPushProvider().getPushReceivedCallback().notificationWillShowInForeground(new OSNotificationReceivedEvent(notification));
        await(() -> lv.getAdapter().getCount() == 6);
        assertEquals(0, shadowOf(nm).size());

        addChat("c7", "502", "501", "Ti aspetto");
        // Opening a push refreshes the list too, so c7 becomes the seventh row.
        app.getPushProvider().getPushOpenedCallback().notificationOpened(new OSNotificationOpenedResult(notification));
        await(() -> lv.getAdapter().getCount() == 7);
    }

    @Test
    public void backOpensHomeOrTheSingleHomeFunction() throws Exception {
        ChatActivity a = open(chat(502));
        // Without OPEN_HOME_ON_BACK, back just finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        a = open(chat(502).putExtra("OPEN_HOME_ON_BACK", true));
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home intent must carry exactly NEW_TASK and CLEAR_TASK, so that home starts a fresh
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        Funzione funzione = new Funzione();
        funzione.Id = 10;
        List<Funzione> funzioni = new ArrayList<>();
        funzioni.add(funzione);
        // With a single home function, back opens its list screen in place of home and passes the
        // function's Id of 10.
        app.getApplicationData().setFunzioni(funzioni);
        a.onBackPressed();
        Intent lista = shadowOf(a).getNextStartedActivity();
        assertEquals(TipoOggettoListaActivity.class.getName(), lista.getComponent().getClassName());
        assertEquals(10, lista.getLongExtra("IdFunzione", 0));
    }

    @Test
    public void profileButtonsAndHiddenMenu() throws Exception {
        ChatActivity a = open(chat(502).putExtra("HIDE_MENU_BUTTON", true));
        assertEquals(View.GONE, a.findViewById(R.id.menu_button).getVisibility());

        // The profile button and a direct call to profile with a null view both open
        // ViewProfileActivity for the partner, with idm 502.
        a.findViewById(R.id.button_profile).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(502, profile.getLongExtra("idm", 0));
        a.profile(null);
        assertEquals(502, shadowOf(a).getNextStartedActivity().getLongExtra("idm", 0));
    }

    @Test
    public void longChatScrollsBackToItsTop() throws Exception {
        // Thirty more received messages give 35 rows, too many to fit, so the open list must start
        // scrolled below its first row.
        for (int i = 0; i < 30; i++)
            addChat("x" + i, "502", "501", "Messaggio " + i);
        ListView lv = list(open(chat(502)));
        assertTrue(lv.getFirstVisiblePosition() > 0);

        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, lv.getFirstVisiblePosition());
        // After scrolling back to position 0, child 0 must be the first message, one that anna
        // sent.
        assertEquals("Ciao Marco, ci vediamo allo stand?", text(lv.getChildAt(0), R.id.textview_message_sent));
        assertNotNull(lv.getChildAt(0).findViewById(R.id.layout_chat_received));   // the whole row, not its bubble
    }

    @Test
    public void aMessageSentAfterAFailedLoadIsShown() throws Exception {
        chats.get(0).put("CreatedAt", "ieri");                                      // an unreadable date fails the load
        // open is not used here because a failed load draws no rows. The test waits instead for
        // the loading dialog to close.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, chat(502)).setup().get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) a.findViewById(R.id.etMessage)).setText("Arrivo subito");
        a.findViewById(R.id.btnSend).performClick();
        ListView lv = list(a);
        // The condition first checks that the list has an adapter, so that it does not fail before
        // the send creates one. The sent text must then be the last item.
        await(() -> lv.getAdapter() != null && "Arrivo subito".equals(((ChatMessage) lv.getAdapter().getItem(lv.getAdapter().getCount() - 1)).getText()));
    }
}
