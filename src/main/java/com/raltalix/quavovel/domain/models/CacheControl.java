/*
 * Immutable result of one cache check: the section, whether to read it from the cache, and the
 * server's last update, which may be null.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

/**
 * Whether a section is read from the cache, with the server's last update of it.
 */
public class CacheControl {
    /**
     * Constant names form part of CacheControlService preference keys, so renaming one makes its
     * stored date unreachable.
     */
    public enum Sezione { Tasti, Contenuti, Beacon, Agenda, SessioniCheckin, Repository, Parametri, Evento, SplashScreen, Header, Sfondo }

    private final Sezione sezione;
    private final boolean useCache;
    private final Date ultimoAggiornamento;

    public CacheControl(Sezione sezione, boolean useCache, Date ultimoAggiornamento) {
        this.sezione = sezione;
        this.useCache = useCache;
        this.ultimoAggiornamento = ultimoAggiornamento;
    }

    public Sezione getSezione() {
        return sezione;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public Date getUltimoAggiornamento() {
        return ultimoAggiornamento;
    }
}
