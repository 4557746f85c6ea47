/*
 * Signs an event user in against the backend. The user name and device id go in the query string,
 * the password goes in a posted form, and the XML reply is parsed into users. An unreachable
 * network or server raises InternetConnectionException, and an empty reply counts as a refused
 * login. On success the parsed user, carrying the typed password, becomes the current user.
 */
package com.raltalix.quavovel.domain.services;

import android.net.Uri;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class EvtUserService {
    private final Quavovel app;

    public EvtUserService(Quavovel app) {
        this.app = app;
    }

    /**
     * Signs the user in; a refused login throws Exception, an unreachable server InternetConnectionException.
     */
    public EvtUser login(String user, String pass, String deviceId, boolean refresh) throws Exception {
        // This check fails fast with no request at all when the device reports no connected
        // network.
        if (!IoUtils.isNetworkConnected(app))
            throw new InternetConnectionException(null);
        String url = ApplicationData_V2.BASE_URL + "api/EvtUtenti.ashx?m=login&IdEvento=" + app.getApplicationData().ID_EVENTO()
                + "&U=" + Uri.encode(user) + "&D=" + Uri.encode(deviceId);
        byte[] risposta;
        try {
            // The password travels in the request body rather than the url. Uri.encode stops
            // characters such as & or = from splitting the form.
            risposta = IoUtils.post(url, "P=" + Uri.encode(pass));
        } catch (IOException e) {
            // Only I/O failures are mapped to a connection error; exceptions raised while parsing
            // the reply propagate unchanged.
            throw new InternetConnectionException(e);
        }
        List<EvtUser> utenti = XmlParseUtil.parseList(EvtUser.class, new ByteArrayInputStream(risposta));
        // An empty list means the server answered but returned no user, which is treated as a
        // refusal.
        if (utenti.isEmpty())
            throw new Exception("Login refused for " + user);
        EvtUser evtUser = utenti.get(0);
        evtUser.setPass(pass);
        // Storing the user here makes its id the one that ParametriEvtUserService and the other
        // user-filtered services read.
        app.getApplicationData().setUser(evtUser);
        return evtUser;
    }
}
