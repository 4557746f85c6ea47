/*
 * Robolectric tests that drive PushGateway against the BackendServer running in the same JVM and
 * read the Device records it keeps. They check that joining and leaving the event or the user, and
 * the chat and social switches, change those records as expected, and that a changed client key
 * makes the adds return null.
 */
package com.raltalix.quavovel.gateways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushGatewayTest {
    private BackendServer server;
    private Quavovel app;
    private List<Map<String, String>> devices;

    @Before
    public void setUp() throws Exception {
        // start returns the one server shared by every test class, and reset reloads its records
        // from the data files and zeroes the request counts, so each test starts from the same
        // store.
        server = BackendServer.start(18958);
        server.reset();
        // This is the server's own live list, and reset refills it in place, so the assertions
        // below see the records the gateway adds or removes without reading them again.
        devices = server.records("Device");
        app = (Quavovel) RuntimeEnvironment.getApplication();
        // The gateway needs a stored event: its id comes back as IdEvento in the Device record,
        // and wrongBasicKeyIsRefused changes its client key.
        app.getApplicationData().setEvento(ContentDownloader.readEvento(app));
        EvtUser u = new EvtUser();
        u.setId(502);
        app.getApplicationData().setUser(u);
        // The push client id stored here comes back as the PlayerId of the Device record.
        Preferences.instance(app).pushClientDeviceId("player-1");
    }

    @Test
    public void deviceJoinsAndLeavesTheEvent() throws Exception {
        PushGateway.addDeviceToEvent(app);
        // Joining twice must still leave one record, so a repeated join does not duplicate the
        // device.
        PushGateway.addDeviceToEvent(app);
        assertEquals(1, devices.size());
        assertEquals("player-1", devices.get(0).get("PlayerId"));
        assertEquals("1958", devices.get(0).get("IdEvento"));
        assertEquals("IT", devices.get(0).get("Language"));
        PushGateway.removeDeviceFromEvent(app);
        assertEquals(0, devices.size());
    }

    @Test
    public void deviceJoinsAndLeavesTheUser() throws Exception {
        PushGateway.addDeviceToUser(app);
        assertEquals("502", devices.get(0).get("UserId"));
        PushGateway.removeDeviceFromUser(app);
        // Leaving the user keeps the record and sets UserId to "0".
        assertEquals("0", devices.get(0).get("UserId"));
    }

    @Test
    public void chatAndSocialSwitches() throws Exception {
        PushGateway.addDeviceToUser(app);
        PushGateway.setChatForUser(app, false);
        PushGateway.setSocialNotificationsForUser(app, true);
        assertEquals("false", devices.get(0).get("Chat"));
        assertEquals("true", devices.get(0).get("Social"));
    }

    @Test
    public void wrongBasicKeyIsRefused() throws Exception {
        app.getApplicationData().evento().QuavovelClientKey = "cli78";
        // With the changed client key both adds return null and nothing is written to the Device
        // list.
        assertNull(PushGateway.addDeviceToEvent(app));
        assertNull(PushGateway.addDeviceToUser(app));
        assertEquals(0, devices.size());
    }
}
