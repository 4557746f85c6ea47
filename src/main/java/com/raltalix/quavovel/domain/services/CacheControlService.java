/*
 * Compares each section's server last-update date from the application data with the date string
 * stored in Preferences under the event id and section name; equal strings mean the cached copy
 * can be used. The check methods store nothing, so callers check, download what failed, then
 * record the dates through aggiornaCache.
 */
package com.raltalix.quavovel.domain.services;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.CacheControl.Sezione;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A section is read from the cache when the server's last update of it is the one last read.
 */
public class CacheControlService {
    private final Quavovel app;

    public CacheControlService(Quavovel app) {
        this.app = app;
    }

    public CacheControl isCacheTastiOk() {
        return check(Sezione.Tasti);
    }

    public CacheControl isCacheContenutiOk() {
        return check(Sezione.Contenuti);
    }

    public CacheControl isCacheBeaconOk() {
        return check(Sezione.Beacon);
    }

    public CacheControl isCacheAgendaOk() {
        return check(Sezione.Agenda);
    }

    public CacheControl isCacheSessioniCheckinOk() {
        return check(Sezione.SessioniCheckin);
    }

    public CacheControl isCacheRepositoryOk() {
        return check(Sezione.Repository);
    }

    public CacheControl isCacheParametriOk() {
        return check(Sezione.Parametri);
    }

    /**
     * Four checks in fixed order: event, splash screen, header and background.
     */
    public CacheControl[] isCacheEventoOk() {
        return new CacheControl[]{check(Sezione.Evento), check(Sezione.SplashScreen), check(Sezione.Header), check(Sezione.Sfondo)};
    }

    /**
     * Records the server's last update of each section as read.
     */
    public void aggiornaCache(CacheControl... controlli) {
        for (CacheControl c : controlli) {
            // Sections without a server date are not recorded, so they keep failing the check.
            if (c.getUltimoAggiornamento() != null)
                Preferences.instance(app).cacheDate(key(c.getSezione()), format(c.getUltimoAggiornamento()));
        }
    }

    private CacheControl check(Sezione sezione) {
        Map<Sezione, Date> server = app.getApplicationData().getCacheControl();
        // A missing map or entry gives a null date, which always yields useCache false.
        Date ultimo = server == null ? null : server.get(sezione);
        // Compared as text to the second, so dates differing only in milliseconds count as equal.
        boolean useCache = ultimo != null && format(ultimo).equals(Preferences.instance(app).cacheDate(key(sezione)));
        return new CacheControl(sezione, useCache, ultimo);
    }

    private String key(Sezione sezione) {
        // Event 12 and section Agenda give "12.Agenda"; keys are per event, so one event's dates
        // never validate another's cache.
        return app.getApplicationData().ID_EVENTO() + "." + sezione;
    }

    private static String format(Date date) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe to share.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }
}
