/*
 * Replaces the stored profile fields with the event's current ones. The export is read first, with
 * the offline flag set when there is no network, and only then is the table emptied and refilled.
 */
package com.raltalix.quavovel.domain.services;

import com.j256.ormlite.dao.Dao;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.ObjectContentHandler;

import java.util.List;

public class EvtUserProfileService {
    private final Quavovel app;

    public EvtUserProfileService(Quavovel app) {
        this.app = app;
    }

    /**
     * The event's profile fields replace the stored ones.
     */
    @SuppressWarnings("unchecked")
    public void load() throws Exception {
        String url = Utility.buildExportUrl(app, 3, "EvtUserProfileField", null);
        // A failed download or parse throws here, before the delete below runs, so the stored rows
        // are left as they were.
        List<EvtUserProfileField> fields = (List<EvtUserProfileField>) ContentDownloader.readObjectData(app,
                new ObjectContentHandler(app, EvtUserProfileField.class), url, !IoUtils.isNetworkConnected(app));
        Dao<EvtUserProfileField, ?> dao = app.getDbHelper().dao(EvtUserProfileField.class);
        // Every stored row is removed, so fields dropped from the export do not survive the
        // reload.
        dao.deleteBuilder().delete();
        dao.create(fields);
    }
}
