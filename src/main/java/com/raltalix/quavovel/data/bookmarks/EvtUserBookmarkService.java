package com.raltalix.quavovel.data.bookmarks;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EvtUserBookmarkService {

    /**
     * The signed-in user's bookmarks as the server holds them, refreshed in the file cache.
     */
    public static List<Map<String, Object>> syncBookmarks(Quavovel app) throws Exception {
        String url = Utility.buildExportUrl(app, 3, "EvtUserBookmark", Collections.singletonMap("IdEvtUser", "" + app.getApplicationData().ID_USER()));
        return ContentDownloader.readMapData(app, url, false);
    }
}
