/*
 * Takes the event id, user id and device id from the app when built, together with the creation
 * time, and writes them with the given object and parent ids and types as a URL query string.
 */
package com.raltalix.quavovel.domain.models;

import android.net.Uri;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One use of the app's content (what was opened, from where, by whom, when), sent to the backend.
 */
public class Statistica {
    private final long idEvento;
    private final long idUtente;
    private final String udid;
    private final long idOggetto;
    private final StatsManager.StatsType tipo;
    private final long idOggettoPadre;
    private final StatsManager.StatsType tipoPadre;
    /**
     * Set at construction, so the time sent is when the use was recorded, not when the query is
     * built.
     */
    private final Date data = new Date();

    public Statistica(Quavovel app, long idOggetto, StatsManager.StatsType tipo, long idOggettoPadre, StatsManager.StatsType tipoPadre) {
        this.idEvento = app.getApplicationData().ID_EVENTO();
        this.idUtente = app.getApplicationData().ID_USER();
        this.udid = Utility.getDeviceId(app);
        this.idOggetto = idOggetto;
        this.tipo = tipo;
        this.idOggettoPadre = idOggettoPadre;
        this.tipoPadre = tipoPadre;
    }

    public String toQuery() {
        // Only the device id is URL-encoded; ids are numbers and the types are written through
        // their toString.
        return "IdEvento=" + idEvento + "&IdUtente=" + idUtente + "&UDID=" + Uri.encode(udid)
                + "&IdOggetto=" + idOggetto + "&Tipo=" + tipo + "&IdOggettoPadre=" + idOggettoPadre + "&TipoPadre=" + tipoPadre
                + "&Data=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(data);
    }
}
