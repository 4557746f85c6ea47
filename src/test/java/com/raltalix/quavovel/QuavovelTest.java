/*
 * Robolectric tests of the Quavovel application against the BackendServer on port 18958. They
 * cover how downloaded event parameters combine with the app's own settings, the version migration
 * run by onCreate, the background watcher picking up a changed section, and the activation date of
 * home buttons. Each test edits server records in place and then acts on the app.
 */
package com.raltalix.quavovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.server.BackendServer;
import com.raltalix.quavovel.synchro.ContentDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuavovelTest {
    private BackendServer server;
    private Quavovel app;

    @Before
    public void setUp() {
        // The backend is reset before every test, because the tests change server.records directly
        // and those changes would otherwise reach the next test.
        server = BackendServer.start(18958);
        server.reset();
        // The cast needs the test application to be a Quavovel.
        app = (Quavovel) RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventParametersThenTheAppsOverrides() {
        // Only the first ParametriEvento record is rewritten, to Key MULTIEVENT and Value S,
        // before the full download reads it.
        server.records("ParametriEvento").get(0).put("Key", "MULTIEVENT");
        server.records("ParametriEvento").get(0).put("Value", "S");
        ContentDownloader.downloadAll(app, false, true);
        // The assertions expect EVENTO_SINGOLO to stay true and QUAVOVEL_READY to stay false even
        // though the event sent MULTIEVENT S, so the app's settings end up on top of the event's.
        assertTrue(app.getConfigConstants().LOGIN_WITH_PASSWORD);
        assertTrue(app.getConfigConstants().EVENTO_SINGOLO);
        assertFalse(app.getConfigConstants().QUAVOVEL_READY);
    }

    /**
     * A stored version of 2 must make onCreate delete the cached file and store version 3. A
     * second start, with 3 already stored, must leave a newly created file alone.
     */
    @Test
    @Config(application = Quavovel.class)
    public void anAppWithoutItsOwnEventLetsTheUserChooseAndMigratesAnOlderVersion() throws Exception {
        assertTrue(app.getConfigConstants().QUAVOVEL_READY);
        File cached = new File(app.getCacheDir(), "download");
        assertTrue(cached.createNewFile());
        Preferences.instance(app).appVersion(2);
        // onCreate is called by hand so that it runs again with the older version now stored.
        app.onCreate();
        assertFalse(cached.exists());
        assertEquals(3, Preferences.instance(app).appVersion());
        assertTrue(cached.createNewFile());
        app.onCreate();
        assertTrue(cached.exists());
    }

    @Test
    public void theBackgroundWatcherDownloadsAgainWhenASectionChanged() throws Exception {
        ContentDownloader.downloadAll(app, false, true);
        // A newer UltimoAggiornamento in CacheControl marks the content as changed, and the
        // renamed first Funzione gives the test something to see once the new download lands.
        server.records("CacheControl").get(0).put("UltimoAggiornamento", "2023-06-01T10:00:00");
        server.records("Funzione").get(0).put("Nome", "Programma");
        app.getConfigConstants().POLLING_FREQUENCY = 100;
        app.startBackgroundWatcher();
        try {
            // The test polls every 50 ms for up to 10 seconds until the first home function is
            // named Programma.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && !app.getApplicationData().findFunzioniHome().get(0).getNome().equals("Programma"); ) {
                Thread.sleep(50);
            }
        } finally {
            // The watcher is stopped in finally, so that it does not keep running after a timeout
            // or failure.
            app.stopBackgroundWatcher();
        }
        assertEquals("Programma", app.getApplicationData().findFunzioniHome().get(0).getNome());
    }

    @Test
    public void homeButtonsWaitForTheirActivationDate() {
        // Arrays.asList is copied into an ArrayList because checkFunzioniBeforeRender empties the
        // list in place, and a fixed-size list would throw.
        List<Funzione> funzioni = new ArrayList<>(Arrays.asList(new Funzione(), new Funzione()));
        app.getConfigConstants().BUTTON_ACTIVATION_DATE = new Date(System.currentTimeMillis() - 60000);
        app.checkFunzioniBeforeRender(funzioni);
        assertEquals(2, funzioni.size());
        // With an activation date one minute ahead, both buttons are removed. With one a minute
        // back, as above, both are kept.
        app.getConfigConstants().BUTTON_ACTIVATION_DATE = new Date(System.currentTimeMillis() + 60000);
        app.checkFunzioniBeforeRender(funzioni);
        assertTrue(funzioni.isEmpty());
    }
}
