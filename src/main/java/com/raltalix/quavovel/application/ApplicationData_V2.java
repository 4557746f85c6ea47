/*
 * Shared app state: static service URLs, the current event and the signed-in user saved as JSON in
 * Preferences, a token held only in memory, and many downloaded content lists. The constructor
 * restores the event and the user, so they survive restarts, while the content lists start empty
 * or null until their setters run. Getters hand out the stored lists themselves, except
 * findFunzioniHome, which returns a copy. Object lookups compare ids by their string forms.
 */
package com.raltalix.quavovel.application;

import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.AdvConfig;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MatchTableAppointment;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.models.ToMatchingRoom;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.fabi.dto.News2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The app's data: the downloaded contents in memory, the event and the signed-in user kept in Preferences.
 */
public class ApplicationData_V2 {
    /**
     * DeaActivity appends relative paths such as api/Statistiche.ashx to it, so it must end with a
     * slash.
     */
    public static String BASE_URL;
    public static String QUAVOVEL_API_URL;
    public static String PUSH_SERVICE_URL;

    /**
     * Far-future date returned when there is no user or no stored date, so a missing date compares
     * as later than any real one.
     */
    private static final Date NEVER = new Date(Long.MAX_VALUE);
    /**
     * Date pattern with no time zone part, used both when reading and when writing the stored
     * event and user.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public String LINGUA = "IT";
    public List<News> NEWS;
    public List<News2> ULTIMISSIME, TUTTO_FABI, MYGENERATION, PLUS_MAGAZINE;
    public boolean checkBanner;
    public boolean checkBannerAppOpen = true;

    private final Quavovel app;
    /**
     * Fixed event id given at construction; when positive, it wins over the chosen event in
     * ID_EVENTO.
     */
    private final long idEvento;
    private Evento evento;
    private EvtUser user;
    private String token;
    private boolean beacon;
    /**
     * The content fields are volatile so that a list assigned on a download thread is seen by
     * other threads; setters store the given list as is.
     */
    private volatile Map<CacheControl.Sezione, Date> cacheControl;
    private volatile List<Map<String, Object>> oggetti = new ArrayList<>();
    private volatile List<Funzione> funzioni = new ArrayList<>();
    private volatile List<TipoOggetto> gruppi;
    private volatile List<FsEntry> repository;
    private volatile List<Appuntamento> agende;
    private volatile List<SessioneCheckin> sessioniCheckin;
    private volatile List<MyAgendaView> myAgendaView;
    private volatile List<MatchTableAppointment> appointmentsTable;
    private volatile List<ToMatchingRoom> toMatchingRooms;
    private volatile List<AdvConfig> advConfigs;
    private volatile List<Beacon> beacons;

    public ApplicationData_V2(Quavovel app, long idEvento) {
        this.app = app;
        this.idEvento = idEvento;
        // If a stored string is null, Gson returns null, leaving no event or no user.
        evento = gson.fromJson(Preferences.instance(app).get("evento"), Evento.class);
        user = gson.fromJson(Preferences.instance(app).get("user"), EvtUser.class);
    }

    public long ID_EVENTO() {
        // With idEvento 5 it returns 5; with 0 and a chosen event, that event's id; with 0 and no
        // event, 0.
        return idEvento > 0 || evento == null ? idEvento : evento.getId();
    }

    public long ID_USER() {
        return user == null ? 0 : user.getId();
    }

    /**
     * The client of the current event, or of the last one when none is chosen.
     */
    public long ID_CLIENTE() {
        if (evento != null)
            return evento.getIdCliente();
        // Falls back to the idCliente that setEvento saved, so a cleared event still points at its
        // last client; nothing saved gives 0.
        String idCliente = Preferences.instance(app).get("idCliente");
        return idCliente == null ? 0 : Long.parseLong(idCliente);
    }

    public String GROUPS() {
        return user == null ? null : user.getGruppi();
    }

    public String USER() {
        return user == null ? null : user.getUser();
    }

    public EvtUser USER_FULL() {
        return user;
    }

    /**
     * Signs the user in, or out with null.
     */
    public void setUser(EvtUser user) {
        this.user = user;
        // Saved as JSON so the constructor restores the same user on the next start; null is
        // written when signing out.
        Preferences.instance(app).put("user", user == null ? null : gson.toJson(user));
    }

    public Date USER_SCAD_PWD() {
        // A missing user or date gives NEVER.
        return user == null || user.getDataScadenzaPassword() == null ? NEVER : user.getDataScadenzaPassword();
    }

    public Date USER_CESS() {
        return user == null || user.getDataCessazioneUtente() == null ? NEVER : user.getDataCessazioneUtente();
    }

    public void USER_CESS(Date date) {
        // Does nothing without a user; otherwise it saves the change by going through setUser.
        if (user != null) {
            user.setDataCessazioneUtente(date);
            setUser(user);
        }
    }

    public boolean BEACON() {
        return beacon;
    }

    public void BEACON(boolean beacon) {
        this.beacon = beacon;
    }

    public String TOKEN() {
        // Never returns null: no token gives an empty string. Unlike user and event, the token is
        // not saved to Preferences.
        return token == null ? "" : token;
    }

    public void TOKEN(String token) {
        // Set by DeaActivity.refreshJwtToken after a 200 response with a non-blank first line.
        this.token = token;
    }

    public Evento evento() {
        return evento;
    }

    public void setEvento(Evento evento) {
        this.evento = evento;
        Preferences.instance(app).put("evento", evento == null ? null : gson.toJson(evento));
        // The client id is saved only for a non-null event, so clearing the event keeps the last
        // client for ID_CLIENTE.
        if (evento != null)
            Preferences.instance(app).put("idCliente", String.valueOf(evento.getIdCliente()));
    }

    public boolean isDebug() {
        // True when the installed app carries the debuggable flag.
        return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public List<Funzione> findFunzioniHome() {
        // Returns a copy, so a caller that changes the list leaves the stored functions untouched.
        return new ArrayList<>(funzioni);
    }

    public void setFunzioni(List<Funzione> funzioni) {
        // Null becomes an empty list, so findFunzioniHome and the home screens never iterate over
        // null.
        this.funzioni = funzioni == null ? new ArrayList<>() : funzioni;
    }

    public List<Map<String, Object>> getOggetti() {
        return oggetti;
    }

    public void setOggetti(List<Map<String, Object>> oggetti) {
        // Null becomes an empty list, so both findOggetto loops can run before any download.
        this.oggetti = oggetti == null ? new ArrayList<>() : oggetti;
    }

    public List<Map<String, Object>> findOggetto(TipoOggetto t) {
        List<Map<String, Object>> res = new ArrayList<>();
        for (Map<String, Object> o : oggetti) {
            // Comparing string forms lets a stored IdTipoOggetto held as the Long 7 or the string
            // "7" both match a type with id 7.
            if (String.valueOf(t.getId()).equals(String.valueOf(o.get("IdTipoOggetto"))))
                res.add(o);
        }
        return res;
    }

    public Map<String, Object> findOggetto(long id) {
        for (Map<String, Object> o : oggetti) {
            // The first object whose Id matches is returned; no match gives null, which makes
            // OggettoActivity close.
            if (String.valueOf(id).equals(String.valueOf(o.get("Id"))))
                return o;
        }
        return null;
    }

    public Appuntamento findAppuntamentoInAgenda(long idObject) {
        // A null agenda list, before it is set, gives null just like an id that is not found.
        if (agende != null) {
            for (Appuntamento a : agende) {
                if (a.getId() == idObject)
                    return a;
            }
        }
        return null;
    }

    public Map<CacheControl.Sezione, Date> getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(Map<CacheControl.Sezione, Date> cacheControl) {
        this.cacheControl = cacheControl;
    }

    public List<TipoOggetto> getGruppi() {
        return gruppi;
    }

    public void setGruppi(List<TipoOggetto> gruppi) {
        this.gruppi = gruppi;
    }

    public List<FsEntry> getRepository() {
        return repository;
    }

    public void setRepository(List<FsEntry> repository) {
        this.repository = repository;
    }

    public List<Appuntamento> getAgende() {
        return agende;
    }

    public void setAgende(List<Appuntamento> agende) {
        this.agende = agende;
    }

    public List<SessioneCheckin> getSessioniCheckin() {
        return sessioniCheckin;
    }

    public void setSessioniCheckin(List<SessioneCheckin> sessioniCheckin) {
        this.sessioniCheckin = sessioniCheckin;
    }

    public List<MyAgendaView> getMyAgendaView() {
        return myAgendaView;
    }

    public void setMyAgendaView(List<MyAgendaView> myAgendaView) {
        this.myAgendaView = myAgendaView;
    }

    public List<MatchTableAppointment> getAppointmentsTable() {
        return appointmentsTable;
    }

    public void setAppointmentsTable(List<MatchTableAppointment> appointmentsTable) {
        this.appointmentsTable = appointmentsTable;
    }

    public List<ToMatchingRoom> getToMatchingRooms() {
        return toMatchingRooms;
    }

    public void setToMatchingRooms(List<ToMatchingRoom> toMatchingRooms) {
        this.toMatchingRooms = toMatchingRooms;
    }

    public List<AdvConfig> getAdvConfigs() {
        return advConfigs;
    }

    public void setAdvConfigs(List<AdvConfig> advConfigs) {
        this.advConfigs = advConfigs;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<Beacon> beacons) {
        this.beacons = beacons;
    }
}
