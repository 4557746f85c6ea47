/*
 * Robolectric tests of ContentDownloader against the shared BackendServer, checking what
 * downloadAll puts into ApplicationData_V2 and the config constants, and what the single reads
 * return for events, an event code, parameters, the repository and a password change. Each test
 * starts from a reset server, edits its live record lists to change what the downloader will
 * receive, and reads the server's count of Export requests per Tipo. Those counts are how the
 * cache test tells a section read from the cache from one fetched again.
 */
package com.raltalix.quavovel.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.data.socialwall.SocialWallService;
import com.raltalix.quavovel.domain.models.AdvConfig;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {
    private BackendServer server;
    private Quavovel app;
    private ApplicationData_V2 data;

    @Before
    public void setUp() {
        server = BackendServer.start(18958);
        server.reset();
        app = (Quavovel) RuntimeEnvironment.getApplication();
        data = app.getApplicationData();
    }

    /**
     * Stores a user with only a name and password; downloadAll signs in with them, and the id and
     * other fields come from the server, as downloadAllRefreshesTheStoredUser checks.
     */
    private void signIn(String user, String pass) {
        EvtUser u = new EvtUser();
        u.setUser(user);
        u.setPass(pass);
        data.setUser(u);
    }

    /**
     * Returns the first record whose field equals value exactly, with case counting, unlike the
     * server's own filter. The returned map is the server's live record, so a put on it changes
     * what later requests get. A missing record fails the test with the value as the message.
     */
    private static Map<String, String> record(List<Map<String, String>> records, String field, String value) {
        for (Map<String, String> r : records) {
            if (value.equals(r.get(field)))
                return r;
        }
        throw new AssertionError(value);
    }

    @Test
    public void downloadAllReadsTheEventContents() {
        ContentDownloader.downloadAll(app, false, true);

        assertEquals("UNISVET", data.evento().Codice);
        assertEquals(77, data.ID_CLIENTE());
        assertTrue(app.getConfigConstants().NETWORKING);
        List<Funzione> funzioni = data.findFunzioniHome();
        assertEquals(3, funzioni.size());
        assertEquals("Messaggi", funzioni.get(1).getNome());
        assertEquals("MESSAGES", funzioni.get(1).getTipiOggetto().get(0).getTag());
        assertEquals(2, funzioni.get(0).getTipiOggetto().get(0).getOggetti().size());
        assertEquals(4, data.getGruppi().size());
        assertEquals(2, data.getAgende().get(1).getOggetti().size());
        assertTrue(data.BEACON());
        assertEquals(2, data.getSessioniCheckin().size());
        assertEquals("Near", data.getBeacons().get(0).getProximity());
        assertEquals("Documenti", data.getRepository().get(0).Nome);
        assertEquals(AdvConfig.enmOpenModes.HomeOpening, data.getAdvConfigs().get(1).OpenMode);
        // The downloaded content is expected as a real file under the app's files directory, not
        // only in memory.
        assertTrue(new File(app.getFilesDir(), "1003/index.html").exists());
        // No user is signed in here, so the personal agenda stays null;
        // myAgendaKeepsOnlyTheUserItemsOfTheAgenda signs in and gets a list.
        assertNull(data.getMyAgendaView());
    }

    @Test
    public void downloadAllRefreshesTheStoredUser() throws Exception {
        signIn("anna", "pwd1");
        ContentDownloader.downloadAll(app, false, true);

        assertEquals(501, data.ID_USER());
        assertEquals("Rossi", data.USER_FULL().getCognome());
        // One Export request for EvtUserBookmark means bookmarks are read once per download.
        assertEquals(1, server.requests("EvtUserBookmark"));
        assertEquals(1, data.getAppointmentsTable().size());
        assertEquals(1, data.getToMatchingRooms().size());
        assertFalse(newPosts());       // the first download takes the latest post as the starting point
        // Adding a newer post for the event straight into the server's live list makes the next
        // check report new content.
        server.records("SocialWallPost").add(Map.of("IdEvento", "1958", "DataCreazione", "2023-05-12T08:00:00"));
        assertTrue(newPosts());
    }

    /**
     * The service answers through a callback, so this polls up to 200 times, 20 ms apart (about 4
     * s), idling the main looper each time so that callbacks posted to it run. If no answer comes,
     * res[0] stays null and unboxing it throws NullPointerException, which fails the test.
     */
    private boolean newPosts() throws Exception {
        // A one-slot array lets the lambda store the answer, because a local captured by a lambda
        // must be effectively final.
        Boolean[] res = new Boolean[1];
        new SocialWallService(app).newContentsAvailable(b -> res[0] = b);
        for (int i = 0; i < 200 && res[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return res[0];
    }

    @Test
    public void readEventiListsTheClientEvents() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Client 77 is the same client id that downloadAll stores, and its events come back in id
        // order 1958, 1959.
        for (Evento e : ContentDownloader.readEventi(77, app))
            ids.add(e.getId());
        assertEquals(List.of(1958L, 1959L), ids);
    }

    @Test
    public void readEventoFindsTheEventByCode() throws Exception {
        // When a Codice is given, the server drops the IdEvento filter, so an event other than the
        // current one (1959 here) can be found.
        Evento evento = ContentDownloader.readEvento(app, "UNI2");
        assertEquals(1959, evento.getId());
        assertTrue(evento.isEventoPrivato());
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        // The server compares the posted old password with Pass, so a wrong one gives KO and
        // leaves the stored password unchanged.
        assertEquals("KO", ContentDownloader.changePassword(app, 501, "wrong", "new1"));
        assertEquals("pwd1", record(server.records("EvtUser"), "Id", "501").get("Pass"));
        assertEquals("OK", ContentDownloader.changePassword(app, 501, "pwd1", "new1"));
        assertEquals("new1", record(server.records("EvtUser"), "Id", "501").get("Pass"));
    }

    @Test
    public void eachSectionComesFromTheCacheUntilTheServerUpdatesIt() {
        ContentDownloader.downloadAll(app, false, true);
        assertEquals(1, server.requests("Funzione"));

        // Clearing the stored cache control makes the next download ask CacheControl again, which
        // raises its count to 2. No section date has changed, so Funzione and Oggetto are taken
        // from the cache and both counts stay at 1.
        data.setCacheControl(null);
        ContentDownloader.downloadAll(app, false, true);
        assertEquals(1, server.requests("Funzione"));
        assertEquals(1, server.requests("Oggetto"));
        assertEquals(2, server.requests("CacheControl"));

        // Moving the Tasti section's date forward and renaming a Funzione record makes only that
        // section be fetched again: Funzione goes to 2, Oggetto stays at 1, and the new name shows
        // in the home functions.
        record(server.records("CacheControl"), "Sezione", "Tasti").put("UltimoAggiornamento", "2023-06-01T00:00:00");
        record(server.records("Funzione"), "Id", "10").put("Nome", "Programma");
        data.setCacheControl(null);
        ContentDownloader.downloadAll(app, false, true);
        assertEquals(2, server.requests("Funzione"));
        assertEquals(1, server.requests("Oggetto"));
        assertEquals("Programma", data.findFunzioniHome().get(0).getNome());
    }

    @Test
    public void parameterKeysGoIntoTheConstants() throws Exception {
        // readParametriEvento reads the live ParametriEvento list, so editing it here takes
        // effect: Value N turns NETWORKING false, and the added GRUPPO_0_ID record becomes the int
        // 13800.
        record(server.records("ParametriEvento"), "Key", "NETWORKING").put("Value", "N");
        server.records("ParametriEvento").add(Map.of("IdEvento", "1958", "Key", "GRUPPO_0_ID", "Value", "13800"));
        ContentDownloader.readParametriEvento(app);

        assertFalse(app.getConfigConstants().NETWORKING);
        assertTrue(app.getConfigConstants().LOGIN_WITH_PASSWORD);
        assertTrue(app.getConfigConstants().BOOKMARKS);
        assertFalse(app.getConfigConstants().CHECK_UPDATE);
        assertEquals(300000, app.getConfigConstants().POLLING_FREQUENCY);
        assertEquals(10, app.getConfigConstants().MAX_RATING);
        assertEquals(13800, app.getConfigConstants().GRUPPO_0_ID);
        assertEquals("Unisvet 2023", app.getConfigConstants().APP_TOPBAR_TITLE);
        // The deprecated Date constructor counts the year from 1900 and the month from 0, at local
        // midnight.
        assertEquals(new Date(123, 0, 1), app.getConfigConstants().BUTTON_ACTIVATION_DATE);
        assertTrue(app.getConfigConstants().EVENTO_SINGOLO);
    }

    @Test
    public void groupDescriptionsSplitIntoNameAndBaseType() {
        ContentDownloader.downloadAll(app, false, true);
        // Index 3 is the fourth group; its stored description comes out as the name and the base
        // type checked below.
        TipoOggetto credits = data.getGruppi().get(3);

        assertEquals("Info @ Credits", credits.NomeTipoOggetto);
        assertEquals("Html", credits.TipoBaseTipoOggetto);
        assertEquals(103, credits.IdTipoOggetto);
        assertEquals(1, credits.getOggetti().size());
        assertTrue(app.getConfigConstants().CREDITS);
    }

    @Test
    public void theRepositoryIsATreeUnderTheLanguageRoot() throws Exception {
        ContentDownloader.downloadAll(app, false, true);
        FsEntry root = data.getRepository().get(0);

        // Only one root is kept, the one for the current language, and files sit below it as a
        // tree, so the second child's first child is a file.
        assertEquals(1, data.getRepository().size());
        assertEquals(2, root.getEntries().size());
        assertEquals("relazione1.pdf", root.getEntries().get(1).getEntries().get(0).Nome);
        // After LINGUA is switched to EN, a fresh read returns the English root instead.
        data.LINGUA = "EN";
        assertEquals("Documents", ContentDownloader.readRepository(app, false).get(0).Nome);
    }

    @Test
    public void myAgendaKeepsOnlyTheUserItemsOfTheAgenda() throws Exception {
        signIn("anna", "pwd1");
        ContentDownloader.downloadAll(app, false, true);

        List<Long> ids = new ArrayList<>();
        for (MyAgendaView v : data.getMyAgendaView())
            ids.add(v.Id);
        // Only the signed-in user's agenda items are kept, in the order 301 then 303; the agenda's
        // other items are left out.
        assertEquals(List.of(301L, 303L), ids);
    }

    @Test
    public void aRefusedLoginCeasesTheUserButNoNetworkDoesNot() {
        signIn("anna", "wrong");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the login cannot be checked, so the user is not ceased and
        // USER_CESS stays at Long.MAX_VALUE. The saved network info is put back before the second
        // download.
        shadowOf(cm).setActiveNetworkInfo(null);
        ContentDownloader.downloadAll(app, false, true);
        assertEquals(Long.MAX_VALUE, data.USER_CESS().getTime());

        shadowOf(cm).setActiveNetworkInfo(network);
        ContentDownloader.downloadAll(app, false, true);
        // With the network back, the server refuses the wrong password, because login answers an
        // empty Export. The cessation date is then set, and before(now + 1 ms) accepts any time up
        // to now.
        assertTrue(data.USER_CESS().before(new Date(System.currentTimeMillis() + 1)));
    }
}
