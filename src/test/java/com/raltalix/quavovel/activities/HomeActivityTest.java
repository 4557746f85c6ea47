package com.raltalix.quavovel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.unisvet2023.Unisvet2023;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.AdvConfig;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.server.BackendServer;
import com.raltalix.quavovel.utils.PermissionsUtils;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    public static class App453 extends Unisvet2023 {
        @Override
        protected long getEventId() {
            return 453;
        }
    }

    public static class App679 extends Unisvet2023 {
        @Override
        protected long getEventId() {
            return 679;
        }
    }

    private static final long DAY = 86400000L;
    private static final int NEW_TASK_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private BackendServer server;
    private Quavovel app;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18958);
        server.reset();
        app = (Quavovel) RuntimeEnvironment.getApplication();
        java.lang.reflect.Field once = HomeActivity.class.getDeclaredField("showAlertForNewVersion");
        once.setAccessible(true);
        once.set(null, true);
    }

    // --- jobs, from the app's start

    @Test
    public void startShowsTheEventGridWithItsBadges() throws Exception {
        for (int i = 0; i < 3; i++)   // three pushes about object type 100, by user 502
            app.getPushProvider().getPushReceivedCallback().notificationWillShowInForeground(new OSNotificationReceivedEvent(
                    new OSNotification(i, new JSONObject().put("IdTipoOggetto", 100).put("IdEvtUser", 502))));
        HomeActivity home = startHome().get();
        assertEquals("Unisvet 2023", ((TextView) home.findViewById(R.id.tv_action_bar_title)).getText().toString());
        assertEquals(Arrays.asList("Agenda", "Messaggi", "Networking"), texts(find(home, R.id.text_button)));
        assertEquals(2, find(home, R.id.layout_cell_1).size());
        assertEquals(View.GONE, find(home, R.id.layout_cell_3).get(0).getVisibility());
        ImageView image = (ImageView) find(home, R.id.image_button).get(0);
        assertEquals(R.drawable.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());
        List<View> badges = find(home, R.id.tv_badge);
        assertEquals("3", ((TextView) badges.get(0)).getText().toString());       // module badge of object type 100
        assertEquals("2", ((TextView) badges.get(1)).getText().toString());       // the two messages to everyone
        assertEquals(View.GONE, badges.get(2).getVisibility());                   // no chats without a user
    }

    @Test
    public void tapOpensTheFunctionAndRecordsTheStatistic() throws Exception {
        HomeActivity home = startHome().get();
        ((View) find(home, R.id.text_button).get(2).getParent()).performClick();
        Intent list = started(TipoOggettoListaActivity.class);
        assertEquals(102, list.getLongExtra("IdTipoOggetto", 0));
        waitUntil(() -> !server.records("Statistica").isEmpty());
        Map<String, String> stat = server.records("Statistica").get(0);
        assertEquals(Arrays.asList("1958", "1004", "FUNZIONE", "HOME"),
                Arrays.asList(stat.get("IdEvento"), stat.get("IdOggetto"), stat.get("Tipo"), stat.get("TipoPadre")));

        TipoOggettoListaActivity lista = Robolectric.buildActivity(TipoOggettoListaActivity.class, list).setup().get();
        ListView lv = (ListView) find(lista.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("Marco Bianchi", lv.getAdapter().getItem(1));
        lv.performItemClick(null, 1, 1);
        assertEquals(502, started(ChatActivity.class).getLongExtra("idUser", 0));
    }

    @Test
    @Config(application = App679.class)
    public void event679ShowsTheNewsPanelAndOpensTheNews() {
        app.getApplicationData().NEWS = new ArrayList<>();
        Robolectric.buildActivity(HomeActivity.class).create().get().findViewById(R.id.rlNews).performClick();
        assertNull(started(OggettoActivity.class));                                 // no news, nothing to open
        News news = new News();
        news.Titolo = "<b>Congresso</b>";
        news.Sottotitolo = "Iscrizioni aperte";
        app.getApplicationData().NEWS = new ArrayList<>(List.of(news));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        View panel = home.findViewById(R.id.rlNews);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Congresso", ((TextView) home.findViewById(R.id.tvNewsTitle)).getText().toString());
        panel.performClick();
        Intent intent = started(OggettoActivity.class);
        assertEquals(1L, intent.getLongExtra("IdOggetto", 0));
        OggettoActivity oggetto = Robolectric.buildActivity(OggettoActivity.class, intent).setup().get();
        assertTrue(texts(find(oggetto.getWindow().getDecorView(), TextView.class)).contains("Iscrizioni aperte"));
    }

    @Test
    public void appOpeningAdShowsOnceThenTheHomeOpeningAdAfterSkippingOnce() throws Exception {
        set("AdvConfig", "Id", "801", "StartDate", iso(-DAY));
        set("AdvConfig", "Id", "801", "EndDate", iso(DAY));
        ActivityController<HomeActivity> c = startHome();
        assertEquals("https://adv-splash.example/", started(HtmlActivity.class).getStringExtra("url"));
        assertNull(started(HtmlActivity.class));
        c.stop().restart();
        assertNotNull(started(HtmlActivity.class));
        assertFalse(app.getApplicationData().checkBannerAppOpen);
    }

    @Test
    public void eventPasswordIsAskedUntilRightIgnoringCaseAndCancelEndsTheProcess() throws Exception {
        set("Evento", "Id", "1958", "Password", "Segreta");
        ActivityController<HomeActivity> c = startHome();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(android.R.id.edit);
        password.setText("sbagliata");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        password.setText("SEGRETA");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("SEGRETA", Preferences.instance(app).eventPassword());

        Preferences.instance(app).eventPassword(null);
        c.stop().restart();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void newerRequiredBuildAsksToUpdateAndItsCancelEndsTheProcess() throws Exception {
        set("ParametriEvento", "Key", "CHECK_UPDATE", "Value", "true");
        set("EventoVersioneApp", "IdEvento", "1958", "Build", "4");
        set("EventoVersioneApp", "IdEvento", "1958", "Required", "true");
        ActivityController<HomeActivity> c = startHome();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        c.recreate();                                                                // turned before answering: asked again
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.vuoi_aggiornare_app), shadowOf(alert).getMessage());
        assertEquals(app.getString(R.string.kill_app), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(Preferences.instance(app).updateAvailable());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void expiredPasswordOpensThePasswordChangeWhichStoresTheNewPassword() throws Exception {
        Preferences.instance(app).allowEditPassword(true);
        signIn(new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() - DAY));
        Robolectric.buildActivity(HomeActivity.class).create();
        Intent intent = started(CambioPasswordActivity.class);
        assertEquals("anna", intent.getStringExtra("user"));
        assertEquals(501, intent.getLongExtra("idUser", 0));

        CambioPasswordActivity cambio = Robolectric.buildActivity(CambioPasswordActivity.class, intent).setup().get();
        List<View> fields = find(cambio.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText("pwd1");
        ((EditText) fields.get(1)).setText("pwd9");
        find(cambio.getWindow().getDecorView(), android.widget.Button.class).get(0).performClick();
        waitUntil(cambio::isFinishing);
        assertEquals("pwd9", server.records("EvtUser").get(0).get("Pass"));
        assertEquals("pwd9", app.getApplicationData().USER_FULL().getPass());
        assertEquals(501, app.getApplicationData().ID_USER());                     // expiry wins over ceased
    }

    @Test
    public void ceasedUserIsLoggedOutAndHomeRestarts() throws Exception {
        signIn(null, new Date(System.currentTimeMillis() - DAY));
        Robolectric.buildActivity(HomeActivity.class).create();
        waitUntil(() -> app.getApplicationData().ID_USER() == 0);
        assertEquals(NEW_TASK_CLEAR_TASK, started(HomeActivity.class).getFlags());
    }

    @Test
    public void withoutEventTheEventChoiceOpensThenTheLastClientsEventList() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = started(SceltaEventoActivity.class);
        assertEquals(NEW_TASK_CLEAR_TASK, intent.getFlags());
        SceltaEventoActivity scelta = Robolectric.buildActivity(SceltaEventoActivity.class, intent).setup().get();
        ((EditText) find(scelta.getWindow().getDecorView(), EditText.class).get(0)).setText("UNI2");
        find(scelta.getWindow().getDecorView(), android.widget.Button.class).get(0).performClick();
        waitUntil(() -> app.getApplicationData().evento() != null);
        assertEquals(1959, app.getApplicationData().evento().getId());
        assertEquals(NEW_TASK_CLEAR_TASK, started(HomeActivity.class).getFlags());

        app.getApplicationData().setEvento(null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(77, started(EventiActivity.class).getLongExtra("ID_CLIENTE", 0));
    }

    @Test
    public void beaconsAskPermissionsThenNotifyOncePerBeaconUntilResentAndStopAtTeardown() throws Exception {
        ActivityController<HomeActivity> c = startHome();
        HomeActivity home = c.get();
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PermissionsUtils.beaconPermissions());
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        home.onRequestPermissionsResult(2, new String[0], new int[0]);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());

        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        String ingresso = "f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:1";
        callback.onScanResult(1, frame(adapter, 1, -60));                          // about 1 m: near
        callback.onScanResult(1, frame(adapter, 2, -60));                          // Sala A wants immediate
        Preferences preferences = Preferences.instance(app);
        assertTrue(preferences.beaconMessageSent(ingresso));
        assertFalse(preferences.beaconMessageSent("f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:2"));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(ingresso, preferences.beacons());
        home.doReSendMessage();
        assertFalse(preferences.beaconMessageSent(ingresso));
        callback.onScanResult(1, frame(adapter, 1, -60));
        assertTrue(preferences.beaconMessageSent(ingresso));

        home.doMonitorBeacon(null);
        assertNotNull(started(MonitorBeaconActivity.class));
        c.pause().stop().destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void refreshWithChangedGroupsRebuildsTheHomeAndRenewsTheToken() throws Exception {
        signIn(null, null);
        ActivityController<HomeActivity> c = startHome();
        set("EvtUser", "Id", "501", "Gruppi", "Relatori");
        set("Funzione", "Id", "10", "Nome", "Programma");
        c.stop().restart();
        waitUntil(() -> texts(find(c.get(), R.id.text_button)).contains("Programma"));
        assertEquals("Relatori", app.getApplicationData().GROUPS());
        assertFalse(app.getApplicationData().TOKEN().isEmpty());
    }

    @Test
    public void newWallPostKeepsItsBadgeThroughTheRefreshUntilTheWallIsOpened() throws Exception {
        signIn(null, null);
        server.records("Funzione").add(new java.util.HashMap<>(Map.of("Id", "10116", "IdEvento", "1958", "Nome", "Social wall")));
        ActivityController<HomeActivity> c = startHome();
        assertEquals(View.GONE, refreshHome(c).getVisibility());       // the post before the first download is no news
        server.records("SocialWallPost").add(Map.of("IdEvento", "1958", "DataCreazione", iso(-60000)));
        assertEquals(View.VISIBLE, refreshHome(c).getVisibility());
        int reads = server.requests("SocialWallPost");
        ((View) find(c.get(), R.id.text_button).get(3).getParent()).performClick();
        assertEquals(10116, started(TipoOggettoListaActivity.class).getLongExtra("IdFunzione", 0));
        waitUntil(() -> server.requests("SocialWallPost") > reads);
        assertEquals(View.GONE, refreshHome(c).getVisibility());
    }

    // --- rules

    @Test
    public void sameBuildAsTheVersionCodeIsNoUpdate() throws Exception {
        set("ParametriEvento", "Key", "CHECK_UPDATE", "Value", "true");
        startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Preferences.instance(app).updateAvailable());
    }

    @Test
    public void appOpeningAdOnlyWithinItsDates() {
        long now = System.currentTimeMillis();
        assertFalse(adShown(null, new Date(now - 60000)));
        assertFalse(adShown(new Date(now + 60000), null));
        assertTrue(adShown(new Date(now), new Date(now + 60000)));
        assertTrue(adShown(null, null));
    }

    @Test
    public void twoColumnsUpToFourFunctionsThenThree() {
        HomeActivity home = homeWith(4);
        assertEquals(2, find(home, R.id.layout_cell_1).size());
        assertEquals(View.GONE, find(home, R.id.layout_cell_3).get(0).getVisibility());
        home = homeWith(5);
        assertEquals(2, find(home, R.id.layout_cell_1).size());
        assertEquals(View.VISIBLE, find(home, R.id.layout_cell_3).get(0).getVisibility());
    }

    @Test
    @Config(application = App453.class)
    public void event453PadsTheGridToNineCellsAndABlankCellOpensNothing() {
        HomeActivity home = homeWith(6);
        List<View> labels = find(home, R.id.text_button);
        assertEquals(9, labels.size());
        assertEquals(3, find(home, R.id.layout_cell_1).size());
        ((View) labels.get(8).getParent()).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // --- helpers

    /**
     * The app as its launcher starts it: the splash downloads the content, then opens home.
     */
    private ActivityController<HomeActivity> startHome() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] home = new Intent[1];
        waitUntil(() -> (home[0] = started(HomeActivity.class)) != null);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, home[0]).setup();
        idle(1500);
        return c;
    }

    /**
     * Home started again: its download, then the rebuilt grid's wall check; the wall function's badge.
     */
    private TextView refreshHome(ActivityController<HomeActivity> c) throws InterruptedException {
        int reads = server.requests("SocialWallPost");
        c.stop().restart();
        waitUntil(() -> server.requests("SocialWallPost") >= reads + 2);
        idle(300);
        return (TextView) find(c.get(), R.id.tv_badge).get(3);
    }

    private HomeActivity homeWith(int n) {
        List<Funzione> funzioni = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Funzione f = new Funzione();
            f.Id = i;
            f.Nome = "F" + i;
            funzioni.add(f);
        }
        app.getApplicationData().setFunzioni(funzioni);
        return Robolectric.buildActivity(HomeActivity.class).create().get();
    }

    private boolean adShown(Date start, Date end) {
        AdvConfig adv = new AdvConfig();
        adv.OpenMode = AdvConfig.enmOpenModes.AppOpening;
        adv.StartDate = start;
        adv.EndDate = end;
        app.getApplicationData().setAdvConfigs(List.of(adv));
        app.getApplicationData().checkBannerAppOpen = true;
        Robolectric.buildActivity(HomeActivity.class).create();
        return started(HtmlActivity.class) != null;
    }

    private void signIn(Date scadenzaPassword, Date cessazione) {
        EvtUser user = new EvtUser();
        user.setId(501);
        user.setUser("anna");
        user.setPass("pwd1");
        user.setDataScadenzaPassword(scadenzaPassword);
        user.setDataCessazioneUtente(cessazione);
        app.getApplicationData().setUser(user);
    }

    private ScanResult frame(BluetoothAdapter adapter, int minor, int rssi) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(27).put(new byte[]{26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        b.putLong(0xf7826da64fa24e98L).putLong(0x8024bc5b71e0893eL).putShort((short) 1).putShort((short) minor).put((byte) -59);
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, b.array());
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0);
    }

    /**
     * The next activity started of the class, passing over the others.
     */
    private Intent started(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        }
        return null;
    }

    private void set(String tipo, String key, String value, String field, String newValue) {
        for (Map<String, String> r : server.records(tipo)) {
            if (value.equals(r.get(key)))
                r.put(field, newValue);
        }
    }

    private static String iso(long fromNow) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNow));
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 500 && !(met = condition.getAsBoolean()); i++)
            idle(20);
        assertTrue(met);
    }

    private static List<View> find(android.app.Activity activity, int id) {
        List<View> res = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), v -> v.getId() == id, res);
        return res;
    }

    private static List<View> find(View root, Class<?> cls) {
        List<View> res = new ArrayList<>();
        collect(root, cls::isInstance, res);
        return res;
    }

    private static void collect(View v, java.util.function.Predicate<View> match, List<View> res) {
        if (match.test(v))
            res.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), match, res);
        }
    }

    private static List<String> texts(List<View> views) {
        List<String> res = new ArrayList<>();
        for (View v : views)
            res.add(String.valueOf(((TextView) v).getText()));
        return res;
    }
}
