/*
 * Fetches the published app version on a worker thread and opens a download page for it.
 * checkForUpdates stores what it read in ultima, and openDownloadPage uses that record's download
 * url. Until a check has finished, or when the last check read nothing, ultima is null and the
 * store page for this package is opened instead.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Intent;
import android.net.Uri;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.ObjectContentHandler;

import java.util.List;

/**
 * The published version of the app, read from the backend, and its download page.
 */
public class EventoVersioneAppService {
    private final Quavovel app;
    /**
     * Set by every finished checkForUpdates call, and null when that call read nothing or failed.
     */
    private EventoVersioneApp ultima;

    public EventoVersioneAppService(Quavovel app) {
        this.app = app;
    }

    /**
     * Hands the published version (null when there is none or it cannot be read) to the handler on the main thread.
     */
    public void checkForUpdates(final TaskCompleteHandler<EventoVersioneApp> handler) {
        // Each call runs on its own new thread, so the handler is invoked from that thread.
        new Thread(() -> {
            EventoVersioneApp versione = null;
            try {
                String url = Utility.buildExportUrl(app, 3, "EventoVersioneApp", null);
                List<EventoVersioneApp> res = (List<EventoVersioneApp>) ContentDownloader.readObjectData(app,
                        new ObjectContentHandler(app, EventoVersioneApp.class), url, false);
                if (res != null && !res.isEmpty())
                    versione = res.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is assigned even after a failure, so a failed check clears a link left by an
            // earlier one.
            ultima = versione;
            handler.notifySuccess(versione);
        }).start();
    }

    public void openDownloadPage() {
        String url = ultima != null && ultima.getUrlDownload() != null && !ultima.getUrlDownload().isEmpty()
                ? ultima.getUrlDownload() : "market://details?id=" + app.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The activity is started from the application object rather than from an activity, which
        // Android only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
