/*
 * Loads the signed-in user's event parameters as raw records filtered by that user's id, or
 * returns null when no user is signed in.
 */
package com.raltalix.quavovel.domain.services;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParametriEvtUserService {
    private final Quavovel app;

    public ParametriEvtUserService(Quavovel app) {
        this.app = app;
    }

    /**
     * The signed-in user's parameters for the event (null without a user), refreshed in the file cache.
     */
    public List<Map<String, Object>> load() throws Exception {
        // An id of zero or below means no user is signed in, and null is returned rather than an
        // empty list, so callers must check for it.
        if (app.getApplicationData().ID_USER() <= 0)
            return null;
        // The id is passed as text; for user 501 the argument is IdEvtUser with the value "501".
        String url = Utility.buildExportUrl(app, 3, "ParametriEvtUser", Collections.singletonMap("IdEvtUser", "" + app.getApplicationData().ID_USER()));
        return ContentDownloader.readMapData(app, url, false);
    }
}
