package com.raltalix.quavovel.data.socialwall;

import android.os.Handler;
import android.os.Looper;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.common.types.OnSuccess;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.util.Date;
import java.util.Map;

/**
 * The event's social wall: the time of its latest post, and whether posts came after the last one read
 * (the one seen when the wall was last opened, or at the first download).
 */
public class SocialWallService {
    private final Quavovel app;

    public SocialWallService(Quavovel app) {
        this.app = app;
    }

    /**
     * Reads the latest post time. The first read, with none kept yet, keeps it as the last read.
     */
    public Date getTimestamps() throws Exception {
        Date ultimo = latest();
        if (Preferences.instance(app).get(key()) == null)
            Preferences.instance(app).put(key(), "" + (ultimo == null ? 0 : ultimo.getTime()));
        return ultimo;
    }

    /**
     * Keeps the latest post time as the last read, off the main thread: the wall was opened.
     */
    public void markAsRead() {
        new Thread(() -> {
            try {
                Date ultimo = latest();
                if (ultimo != null)
                    Preferences.instance(app).put(key(), "" + ultimo.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Tells on the main thread whether the wall has posts newer than the last read.
     */
    public void newContentsAvailable(final OnSuccess<Boolean> callback) {
        new Thread(() -> {
            boolean nuovi = false;
            try {
                Date ultimo = latest();
                String letto = Preferences.instance(app).get(key());
                nuovi = ultimo != null && (letto == null || ultimo.getTime() > Long.parseLong(letto));
            } catch (Exception e) {
                e.printStackTrace();
            }
            final boolean res = nuovi;
            new Handler(Looper.getMainLooper()).post(() -> callback.success(res));
        }).start();
    }

    private Date latest() throws Exception {
        Date ultimo = null;
        for (Map<String, Object> post : ContentDownloader.readMapData(app, Utility.buildExportUrl(app, 3, "SocialWallPost", null), false)) {
            Date d = (Date) post.get("DataCreazione");
            if (d != null && (ultimo == null || d.after(ultimo)))
                ultimo = d;
        }
        return ultimo;
    }

    private String key() {
        return "socialWallRead." + app.getApplicationData().ID_EVENTO();
    }
}
