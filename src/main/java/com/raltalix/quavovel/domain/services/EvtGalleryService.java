/*
 * Loads the event's gallery export as raw records, one map per record, with no user filter, and
 * passes any download or parse error on to the caller.
 */
package com.raltalix.quavovel.domain.services;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.util.List;
import java.util.Map;

public class EvtGalleryService {
    private final Quavovel app;

    public EvtGalleryService(Quavovel app) {
        this.app = app;
    }

    /**
     * The event's gallery pictures, refreshed in the file cache.
     */
    public List<Map<String, Object>> load() throws Exception {
        // No export arguments are given, so every user gets the same gallery.
        return ContentDownloader.readMapData(app, Utility.buildExportUrl(app, 3, "EvtGallery", null), false);
    }
}
