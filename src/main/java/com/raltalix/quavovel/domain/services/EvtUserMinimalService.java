/*
 * Looks up one event user by id on a background thread and reports either the record or the error
 * through the handler. The last argument to readObjectData is true exactly when the device has no
 * network.
 */
package com.raltalix.quavovel.domain.services;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.ObjectContentHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtUserMinimalService {
    private final Quavovel app;

    public EvtUserMinimalService(Quavovel app) {
        this.app = app;
    }

    /**
     * The event's user with the given id, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public void findById(final long id, final TaskCompleteHandler<EvtUserMinimal> handler) {
        // Every call starts its own thread, so two lookups may notify their handlers in either
        // order.
        new Thread(() -> {
            try {
                Map<String, String> args = new HashMap<String, String>();
                args.put("Id", String.valueOf(id));
                String url = Utility.buildExportUrl(app, 3, "EvtUserMinimal", args);
                // The export is filtered by the Id argument, built from the id's decimal text; for
                // example, 501 becomes "501".
                List<EvtUserMinimal> users = (List<EvtUserMinimal>) ContentDownloader.readObjectData(app,
                        new ObjectContentHandler(app, EvtUserMinimal.class), url, !IoUtils.isNetworkConnected(app));
                // A null or empty reply is reported as a successful null result, not as a failure.
                // When several records come back, only the first is used.
                handler.notifySuccess(users == null || users.isEmpty() ? null : users.get(0));
            } catch (Exception e) {
                // Every exception from building the url, downloading or parsing reaches
                // notifySuccess's counterpart here instead of being swallowed.
                handler.notifyFailure(e);
            }
        }).start();
    }
}
