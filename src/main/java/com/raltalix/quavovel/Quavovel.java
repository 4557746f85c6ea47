/*
 * Sets up the Application at process start: it sets the backend URLs, starts the image loader, and
 * creates the event data and configuration that every screen reads. Services, the database helper
 * and the push provider are created lazily, once per process, under the instance lock. On a
 * version upgrade the cache directory is cleared once, tracked by the version stored in
 * Preferences. Push callbacks turn OneSignal events into badge counters and package-only
 * broadcasts, and a daemon timer polls the server's cache control to re-download contents.
 */
package com.raltalix.quavovel;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.raltalix.quavovel.activities.ChatActivity;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.db.DbHelper;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.gateways.PushGateway;
import com.raltalix.quavovel.synchro.ContentDownloader;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The event app: settings, data, configuration, services and push, shared by every screen.
 */
public class Quavovel extends Application {
    private ApplicationData_V2 applicationData;
    private ConfigConstants configConstants;
    /**
     * Holds one lazily built instance per service class; it is filled only by getService.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    private DbHelper dbHelper;
    private PushProvider pushProvider;
    /**
     * The current polling timer, or null when polling is stopped.
     */
    private Timer backgroundWatcher;
    private final QuavovelLiveServer liveServer = new QuavovelLiveServer();

    @Override
    public void onCreate() {
        super.onCreate();
        // The static URLs are set first, before any object created below might read them.
        // PUSH_SERVICE_URL is the same base with "push/" appended.
        String backendUrl = getString(R.string.backend_url);
        ApplicationData_V2.BASE_URL = backendUrl;
        ApplicationData_V2.QUAVOVEL_API_URL = backendUrl;
        ApplicationData_V2.PUSH_SERVICE_URL = backendUrl + "push/";

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        applicationData = new ApplicationData_V2(this, getEventId());
        // The configuration must exist before customizeEventParameters, which writes into it.
        configConstants = new ConfigConstants();
        customizeEventParameters();

        // On a fresh install the stored version reads 0, so the cache is also cleared on the first
        // run. If migrateVersion throws, the new version is not stored and the migration runs
        // again on the next start.
        int storedVersion = Preferences.instance(this).appVersion();
        if (storedVersion < getCurrentAppVersion()) {
            migrateVersion(storedVersion, getCurrentAppVersion());
            Preferences.instance(this).appVersion(getCurrentAppVersion());
        }
    }

    protected int getCurrentAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning 0 makes the comparison in onCreate false, because the stored value is
            // never below 0, so no migration runs.
            return 0;
        }
    }

    /**
     * The event of a single-event app, or 0 when the user chooses the event.
     */
    protected long getEventId() {
        return 0;
    }

    public void customizeEventParameters() {
        // QUAVOVEL_READY is true only when no fixed event is set, that is when getEventId() is 0
        // or less.
        getConfigConstants().QUAVOVEL_READY = getEventId() <= 0;
    }

    /**
     * A new version reads every content again: the downloaded files are dropped.
     */
    protected void migrateVersion(long versionFrom, long versionTo) {
        // listFiles returns null on an I/O error. Only top-level entries are deleted, and
        // File.delete leaves a non-empty directory in place.
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public ApplicationData_V2 getApplicationData() {
        return applicationData;
    }

    public ConfigConstants getConfigConstants() {
        return configConstants;
    }

    /**
     * Each service class needs a public constructor that takes a Quavovel. Otherwise the
     * reflection fails and the error surfaces as IllegalStateException. The synchronized modifier
     * keeps two threads from creating two instances of the same class.
     */
    public synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.getConstructor(Quavovel.class).newInstance(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            services.put(clazz, service);
        }
        return clazz.cast(service);
    }

    public synchronized DbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DbHelper(this);
        }
        return dbHelper;
    }

    /**
     * The push provider, initialized with the current event's OneSignal key and the current user.
     */
    public synchronized PushProvider getPushProvider() {
        // Only the first call builds the provider and its three callbacks. Later calls reuse it.
        if (pushProvider == null) {
            pushProvider = new OneSignalProvider(this, "", new PushOpenedCallback() {
                @Override
                public void notificationOpened(OSNotificationOpenedResult result) {
                    // setPackage limits the broadcast to receivers inside this app.
                    sendBroadcast(new Intent(ChatActivity.ACTION_CHAT_MESSAGE_OPENED).setPackage(getPackageName()));
                }
            }, new PushReceivedCallback() {
                @Override
                public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
                    OSNotification notification = event.getNotification();
                    JSONObject data = notification.getAdditionalData();
                    // Only data carrying IdTipoOggetto bumps the badge. For example, with modules
                    // "" and count 0, type "7" stores "7" and 1; a later "9" stores "7,9" and 2. A
                    // repeated type is appended again. optLong gives 0 when IdEvtUser is missing.
                    if (data != null && data.has("IdTipoOggetto")) {
                        Preferences preferences = Preferences.instance(Quavovel.this);
                        String modules = preferences.moduleToBadge();
                        String module = data.optString("IdTipoOggetto");
                        preferences.moduleToBadge(modules.isEmpty() ? module : modules + "," + module,
                                preferences.moduleToBadgeCount() + 1, data.optLong("IdEvtUser"));
                    }
                    // Sent after the badge update, so a receiver sees the new counts. The
                    // notification id lets the receiver act on that notification.
                    sendBroadcast(new Intent(ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED).setPackage(getPackageName())
                            .putExtra("notificationId", notification.getAndroidNotificationId()));
                    // OneSignal waits for complete(); passing the notification lets it be
                    // displayed.
                    event.complete(notification);
                }
            }, new DeviceIdReceivedCallback() {
                @Override
                public void notify(String userId) {
                    // The id is stored before registration starts. Registration needs the network,
                    // so it runs on a new thread, and a failure is only logged, with no retry
                    // here.
                    Preferences.instance(Quavovel.this).pushClientDeviceId(userId);
                    new Thread(() -> {
                        try {
                            PushGateway.addDeviceToEvent(Quavovel.this);
                            // The device is linked to a user only when one is signed in, that is
                            // when ID_USER() is greater than 0.
                            if (getApplicationData().ID_USER() > 0)
                                PushGateway.addDeviceToUser(Quavovel.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            });
        }
        // This runs on every call, not only the first. The provider is re-initialized with the
        // current event, user, language and token, so callers always get one that matches the
        // present login.
        PushParams params = new PushParams()
                .setEventId(applicationData.ID_EVENTO())
                .setUserId(applicationData.ID_USER())
                .setUDID(Utility.getDeviceId(this))
                .setLanguage(applicationData.LINGUA)
                .setApiHost(ApplicationData_V2.BASE_URL)
                .setAuthCookie(applicationData.TOKEN());
        // The channels are computed each time they are asked for, from the comma-separated GROUPS
        // string. A null GROUPS gives an empty list.
        params.setOnGetUserChannels(() -> applicationData.GROUPS() == null ? new ArrayList<>() : Arrays.asList(applicationData.GROUPS().split(",")));
        pushProvider.initialize(applicationData.evento() == null ? "" : applicationData.evento().getOneSignalAppKey(), params);
        return pushProvider;
    }

    /**
     * Home buttons stay hidden until the event's BUTTON_ACTIVATION_DATE.
     */
    public void checkFunzioniBeforeRender(List<Funzione> funzioni) {
        // With no activation date the list is left as it is. Before that date, the caller's own
        // list is emptied in place. From the date onward, nothing changes.
        Date activation = getConfigConstants().BUTTON_ACTIVATION_DATE;
        if (activation != null && new Date().before(activation)) {
            funzioni.clear();
        }
    }

    /**
     * Every POLLING_FREQUENCY ms reads the server's cache control; when a section changed, the contents are
     * downloaded again.
     */
    public synchronized void startBackgroundWatcher() {
        // Any previous timer is stopped first, so at most one watcher runs.
        stopBackgroundWatcher();
        long every = getConfigConstants().POLLING_FREQUENCY;
        // A frequency of zero or less disables polling. In that case the old timer has still been
        // stopped.
        if (every <= 0)
            return;
        // A daemon thread, so the timer does not keep the process alive. The first run comes after
        // one full period, not at once.
        backgroundWatcher = new Timer("background_watcher", true);
        backgroundWatcher.schedule(new TimerTask() {
            @Override
            public void run() {
                // The catch keeps an exception inside the task, because an exception that escapes
                // a java.util.Timer task ends the timer thread and every later run.
                try {
                    Map<CacheControl.Sezione, Date> cache = ContentDownloader.readCache(Quavovel.this, true, applicationData.ID_EVENTO());
                    // Contents are downloaded again only when the cache-control map differs from
                    // the stored one. The new map is stored before the download starts.
                    if (!cache.equals(applicationData.getCacheControl())) {
                        applicationData.setCacheControl(cache);
                        ContentDownloader.downloadAll(Quavovel.this, false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, every, every);
    }

    public synchronized void stopBackgroundWatcher() {
        if (backgroundWatcher != null) {
            // cancel() stops future runs, but a run already in progress finishes.
            backgroundWatcher.cancel();
            backgroundWatcher = null;
        }
    }

    public QuavovelLiveServer getQuavovelLiveServer() {
        return liveServer;
    }
}
