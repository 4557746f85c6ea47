/*
 * Downloads an event's data from the server's Export.ashx endpoint as XML, parses it with SAX
 * content handlers, and stores the results in the shared application data and config constants.
 * downloadAll is the entry point: it re-checks the saved login, loads the cache-control table,
 * optionally reads the event parameters and the event, loads the content objects, then runs one
 * worker thread per data set and waits for all of them. Most readX(ctx) methods ask
 * CacheControlService whether their section may come from the local copy, delegate to readX(ctx,
 * useCache), and call aggiornaCache only after that read returns without throwing. The readers
 * fetch XML through readObjectData or readMapData, which fall back to the network when a cached
 * copy fails to parse. Several readers resolve object ids through findOggetto, so the content
 * objects must be stored before they run.
 */
package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.quavovel.data.parametrievento.ParametroEvento;
import com.raltalix.quavovel.data.socialwall.SocialWallService;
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
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.models.ToMatchingRoom;
import com.raltalix.quavovel.domain.services.CacheControlService;
import com.raltalix.quavovel.domain.services.EvtGalleryService;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;
import com.raltalix.quavovel.domain.services.EvtUserProfileService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.domain.services.ParametriEvtUserService;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.fabi.dto.News2;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds only static methods and no fields of its own; all state it reads or writes lives in the
 * application data and config constants reached through getQuavovelContext.
 */
public class ContentDownloader {

    /**
     * Builds a map from cache section to its last server update, always requesting language IT.
     * Rows whose Sezione text is not a CacheControl.Sezione constant are printed and skipped, and
     * a null result gives an empty map, never null.
     */
    public static Map<CacheControl.Sezione, Date> readCache(Context ctx, boolean clear, long idEvento) throws Exception {
        List<Map<String, Object>> dati;
        // Offline, the stored copy is used whatever clear says; online, clear=true means
        // readFromCache false and clear=false allows the stored copy. Example: online with
        // clear=true reads from the network.
        dati = readMapData(ctx, ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + idEvento + "&Tipo=CacheControl&Lingua=" + "IT", IoUtils.isNetworkConnected(getQuavovelContext(ctx)) ? !clear : true);
        Map<CacheControl.Sezione, Date> res = new HashMap<>();
        if (dati != null) {
            // Each row is one section; a later row with the same section name overwrites the
            // earlier date in the map.
            for (Map<String, Object> dato : dati) {
                String sezione = (String) dato.get("Sezione");
                // This cast sits outside the try, so a value that is not a Date throws
                // ClassCastException and ends the whole method instead of skipping the row.
                Date ultimoAggiornamento = (Date) dato.get("UltimoAggiornamento");
                try {
                    // Enum.valueOf is case-sensitive and throws on an unknown or null name; the
                    // catch keeps one bad row from losing the others.
                    CacheControl.Sezione s = CacheControl.Sezione.valueOf(CacheControl.Sezione.class, sezione);
                    res.put(s, ultimoAggiornamento);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // May be empty but is never null, so callers can store it without a check.
        return res;
    }

    /**
     * Every method reaches the shared application object this way; the cast throws
     * ClassCastException if the application object is not a Quavovel.
     */
    public static Quavovel getQuavovelContext(Context ctx) {
        return (Quavovel) ctx.getApplicationContext();
    }

    /**
     * Runs a full synchronization and returns once every worker thread has finished; reload is not
     * read here. A failure inside a worker is printed and skips only that worker's setter, but an
     * exception before the workers start, such as a failing readOggetti or a null user name, ends
     * the method with nothing more downloaded.
     */
    public static void downloadAll(final Context ctx, boolean reload, boolean readPars) {
        try {
            // When a full user is stored, its credentials are sent to login again before any data
            // is read.
            EvtUser fullUser = getQuavovelContext(ctx).getApplicationData().USER_FULL();
            if (fullUser != null) {
                // Neither value is checked for null: a null user name or password throws below and
                // is caught only by the outermost handler.
                final String username = fullUser.getUser();
                final String password = fullUser.getPass();
                // Login is skipped for the placeholder name unkwnown in any case and for an empty
                // password, so such users go straight to the data reads.
                if (!username.equalsIgnoreCase("unkwnown") && password.length() > 0) {
                    EvtUserService evtUserService = getQuavovelContext(ctx).getService(EvtUserService.class);
                    try {
                        // The device id is read from the application object on each call and
                        // passed with the stored credentials.
                        evtUserService.login(username, password, Utility.getDeviceId(getQuavovelContext(ctx)), true);
                        try {
                            // Reached only after login returned normally, so bookmarks are never
                            // synced for a user whose login failed.
                            EvtUserBookmarkService.syncBookmarks(getQuavovelContext(ctx));
                        } catch (Exception e) {
                            // bookmarks that can't be read are no refused login
                            e.printStackTrace();
                        }
                    } catch (InternetConnectionException e) {
                    } catch (Exception e) {
                        // Reached for login failures other than a lost connection; the empty catch
                        // above lets an offline user keep the stored session.
                        e.printStackTrace();
                        // The cessation date is set on the user object and then copied into
                        // application data through USER_CESS, so both hold the same instant.
                        fullUser.setDataCessazioneUtente(new Date());
                        getQuavovelContext(ctx).getApplicationData().USER_CESS(fullUser.getDataCessazioneUtente());
                    }
                }
            }
            // The cache-control table is read only when none is stored yet; readCache is called
            // with clear=true so an online device gets the live table.
            if (getQuavovelContext(ctx).getApplicationData().getCacheControl() == null)
                getQuavovelContext(ctx).getApplicationData().setCacheControl(readCache(getQuavovelContext(ctx), true, getQuavovelContext(ctx).getApplicationData().ID_EVENTO()));
            // Parameters come first and the event is stored before any worker starts, because
            // readRepository reads the stored event's languages; with readPars false the
            // previously stored event is used.
            if (readPars) {
                readParametriEvento(ctx);
                Evento evento = readEvento(ctx);
                getQuavovelContext(ctx).getApplicationData().setEvento(evento);
            }
            // Objects are loaded synchronously before the workers, because functions, groups and
            // agenda items link to them through findOggetto.
            getQuavovelContext(ctx).getApplicationData().setOggetti(readOggetti(ctx));
            // Each worker reads one data set and passes it to a setter on the shared application
            // data, so those setters are called from several threads at once.
            List<Thread> threads = new ArrayList<>();
            threads.add(new Thread(() -> {
                try {
                    // Like the other workers, this one catches its own exception so one failing
                    // data set does not stop the rest.
                    List<Funzione> funzioni = readFunzioni(ctx);
                    getQuavovelContext(ctx).getApplicationData().setFunzioni(funzioni);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            // The index size() - 1 always points at the thread just added, so each name lands on
            // the right worker.
            threads.get(threads.size() - 1).setName("funzioni");
            threads.add(new Thread(() -> {
                try {
                    List<TipoOggetto> gruppi = readGruppi(ctx);
                    getQuavovelContext(ctx).getApplicationData().setGruppi(gruppi);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("Gruppi");
            threads.add(new Thread(() -> {
                try {
                    // readRepository returns only the language roots with their children attached,
                    // not the flat list.
                    List<FsEntry> repository = readRepository(ctx);
                    getQuavovelContext(ctx).getApplicationData().setRepository(repository);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("repository");
            threads.add(new Thread(() -> {
                try {
                    List<Appuntamento> agende = readAgende(ctx);
                    getQuavovelContext(ctx).getApplicationData().setAgende(agende);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("agende");
            // Kept in a final local so the personal agenda worker can join it.
            final Thread agende = threads.get(threads.size() - 1);
            threads.add(new Thread(() -> {
                try {
                    List<SessioneCheckin> sessioniCheckin = readSessioniCheckin(ctx);
                    getQuavovelContext(ctx).getApplicationData().setSessioniCheckin(sessioniCheckin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("sessioni_checkin");
            threads.add(new Thread(() -> {
                try {
                    List<Beacon> beacons = readBeacons(ctx);
                    getQuavovelContext(ctx).getApplicationData().setBeacons(beacons);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("beacons");
            threads.add(new Thread(() -> {
                try {
                    // the personal agenda keeps only items of the agenda, so that is read first
                    agende.join();
                    // join also returns when the agenda worker ended with an error, and then
                    // whatever agenda is already stored is used for the lookup.
                    List<MyAgendaView> myAgendaView = readMyAgendaView(ctx);
                    getQuavovelContext(ctx).getApplicationData().setMyAgendaView(myAgendaView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("my_agenda_view");
            threads.add(new Thread(() -> {
                try {
                    // Each load has its own try, so a failing parameters load does not stop
                    // profile, gallery or social wall; profile and extra share one try, so a
                    // profile failure skips the extra load.
                    getQuavovelContext(ctx).getService(ParametriEvtUserService.class).load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    getQuavovelContext(ctx).getService(EvtUserProfileService.class).load();
                    getQuavovelContext(ctx).getService(EvtUserExtraService.class).load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    new EvtGalleryService(getQuavovelContext(ctx)).load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Only the social wall timestamps are fetched; the returned value is not kept.
                    new SocialWallService(getQuavovelContext(ctx)).getTimestamps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("evt_user_profile");
            threads.add(new Thread(() -> {
                try {
                    // readAppointmentsTable returns null with no stored user id, and that null is
                    // stored as it is.
                    List<MatchTableAppointment> appuntamenti = readAppointmentsTable(ctx);
                    getQuavovelContext(ctx).getApplicationData().setAppointmentsTable(appuntamenti);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("match_table_appointments");
            // This feed worker is added only for event id 679; its thread is also named
            // evt_user_profile.
            if (getQuavovelContext(ctx).getApplicationData().ID_EVENTO() == 679L) {
                threads.add(new Thread(() -> {
                    List<News> news = null;
                    // Each feed is fetched only when its stored list is null or empty, so a later
                    // sync keeps the first non-empty result; the stored copy is read only when
                    // offline, since the flag is the inverse of connectivity.
                    if (getQuavovelContext(ctx).getApplicationData().NEWS == null || getQuavovelContext(ctx).getApplicationData().NEWS.isEmpty()) {
                        try {
                            // A separate ObjectContentHandler class, not the one in this package,
                            // builds the News items; the result is cast on the assumption that it
                            // is a List of them.
                            news = (List<News>) readObjectData(ctx, new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(getQuavovelContext(ctx), News.class), "http://www.partner.example/public/xml/datafeedslidehome.aspx", !IoUtils.isNetworkConnected(ctx));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    List<News2> ultimissime = null;
                    if (getQuavovelContext(ctx).getApplicationData().ULTIMISSIME == null || getQuavovelContext(ctx).getApplicationData().ULTIMISSIME.isEmpty()) {
                        try {
                            ultimissime = (List<News2>) readObjectData(ctx, new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(getQuavovelContext(ctx), News2.class), "http://www.partner.example/public/xml/datafeedultimissime.aspx", !IoUtils.isNetworkConnected(ctx));
                            // Sorted newest first; a getData failure such as a null date makes the
                            // pair compare equal. If the reader returned null, the sort throws and
                            // the catch below leaves the list null.
                            Collections.sort(ultimissime, new Comparator<News2>() {
                                @Override
                                public int compare(News2 left, News2 right) {
                                    try {
                                        // Example: with left dated D1 and right dated D2 later,
                                        // right.compareTo(left) is positive, so D2 is placed
                                        // before D1.
                                        return right.getData().compareTo(left.getData());
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    List<News2> tuttofabi = null;
                    if (getQuavovelContext(ctx).getApplicationData().TUTTO_FABI == null || getQuavovelContext(ctx).getApplicationData().TUTTO_FABI.isEmpty()) {
                        try {
                            tuttofabi = (List<News2>) readObjectData(ctx, new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(getQuavovelContext(ctx), News2.class), "http://www.partner.example/public/xml/datafeedtutto.aspx", !IoUtils.isNetworkConnected(ctx));
                            Collections.sort(tuttofabi, new Comparator<News2>() {
                                @Override
                                public int compare(News2 left, News2 right) {
                                    try {
                                        // The logo is set inside the comparator, so only items the
                                        // sort compares get it; a one-element list makes no
                                        // comparisons and keeps its own logo.
                                        left.setLogo("http://cms.vendor.example/public/tutto.png");
                                        right.setLogo("http://cms.vendor.example/public/tutto.png");
                                        return right.getData().compareTo(left.getData());
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    List<News2> mygeneration = null;
                    if (getQuavovelContext(ctx).getApplicationData().MYGENERATION == null || getQuavovelContext(ctx).getApplicationData().MYGENERATION.isEmpty()) {
                        try {
                            mygeneration = (List<News2>) readObjectData(ctx, new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(getQuavovelContext(ctx), News2.class), "http://www.partner.example/public/xml/datafeedmygeneration.aspx", !IoUtils.isNetworkConnected(ctx));
                            Collections.sort(mygeneration, new Comparator<News2>() {
                                @Override
                                public int compare(News2 left, News2 right) {
                                    try {
                                        return right.getData().compareTo(left.getData());
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    List<News2> plusMagazine = null;
                    if (getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE == null || getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE.isEmpty()) {
                        try {
                            // Same fetch, sort and fallback as the three feeds above, for the
                            // magazine list.
                            plusMagazine = (List<News2>) readObjectData(ctx, new com.raltalix.quavovel.fabi.synchro.ObjectContentHandler(getQuavovelContext(ctx), News2.class), "http://www.members.example/feed-magazine.php", !IoUtils.isNetworkConnected(ctx));
                            Collections.sort(plusMagazine, new Comparator<News2>() {
                                @Override
                                public int compare(News2 left, News2 right) {
                                    try {
                                        return right.getData().compareTo(left.getData());
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Fresh lists replace stored ones only when non-empty, so a failed or empty
                    // fetch never wipes data already stored.
                    if (news != null && !news.isEmpty()) {
                        getQuavovelContext(ctx).getApplicationData().NEWS = news;
                    }
                    if (ultimissime != null && !ultimissime.isEmpty()) {
                        getQuavovelContext(ctx).getApplicationData().ULTIMISSIME = ultimissime;
                    }
                    if (tuttofabi != null && !tuttofabi.isEmpty()) {
                        getQuavovelContext(ctx).getApplicationData().TUTTO_FABI = tuttofabi;
                    }
                    if (mygeneration != null && !mygeneration.isEmpty()) {
                        getQuavovelContext(ctx).getApplicationData().MYGENERATION = mygeneration;
                    }
                    if (plusMagazine != null && !plusMagazine.isEmpty()) {
                        getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE = plusMagazine;
                    }
                    // After this block every feed list is non-null, so readers can iterate without
                    // a null check even when every fetch failed.
                    if (getQuavovelContext(ctx).getApplicationData().NEWS == null)
                        getQuavovelContext(ctx).getApplicationData().NEWS = new ArrayList<>();
                    if (getQuavovelContext(ctx).getApplicationData().ULTIMISSIME == null)
                        getQuavovelContext(ctx).getApplicationData().ULTIMISSIME = new ArrayList<>();
                    if (getQuavovelContext(ctx).getApplicationData().TUTTO_FABI == null)
                        getQuavovelContext(ctx).getApplicationData().TUTTO_FABI = new ArrayList<>();
                    if (getQuavovelContext(ctx).getApplicationData().MYGENERATION == null)
                        getQuavovelContext(ctx).getApplicationData().MYGENERATION = new ArrayList<>();
                    if (getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE == null)
                        getQuavovelContext(ctx).getApplicationData().PLUS_MAGAZINE = new ArrayList<>();
                }));
                threads.get(threads.size() - 1).setName("evt_user_profile");
            }
            /**
             * MATCHING ROOM
             */
            threads.add(new Thread(() -> {
                try {
                    // readToMatchingRooms returns null with no stored user id, and that null is
                    // stored as it is.
                    List<ToMatchingRoom> data = readToMatchingRooms(ctx);
                    getQuavovelContext(ctx).getApplicationData().setToMatchingRooms(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("to_matching_room");
            threads.add(new Thread(() -> {
                try {
                    // Ad configuration is fetched only when none is stored yet or the stored list
                    // is empty.
                    if (getQuavovelContext(ctx).getApplicationData().getAdvConfigs() == null || getQuavovelContext(ctx).getApplicationData().getAdvConfigs().isEmpty()){
                        List<AdvConfig> data = readAdvConfig(ctx);
                        getQuavovelContext(ctx).getApplicationData().setAdvConfigs(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            threads.get(threads.size() - 1).setName("adv_config");
            // No worker starts before the whole list is built, so the agenda reference used by
            // join is already set.
            for (int i = 0; i < threads.size(); i++)
                threads.get(i).start();
            boolean threadStillAlive = true;
            // Polls every 50 ms: the inner loop stops at the first live thread, and the outer loop
            // ends only when a full scan finds none alive, which has the same effect as joining
            // each thread. The sleep runs once more after the final scan.
            while (threadStillAlive) {
                for (int i = 0; i < threads.size(); i++) {
                    threadStillAlive = threads.get(i).isAlive();
                    if (threadStillAlive)
                        break;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // An interrupted sleep also lands here, so the method can return while workers are
            // still running.
            e.printStackTrace();
        }
    }

    /**
     * Lists visible events in the app language: first from the network, then from the stored copy
     * with its failure ignored, then from the network once more with its exception passed to the
     * caller.
     */
    public static List<Evento> readEventi(long idCliente, final Context ctx) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Tipo=Evento&Visibile=True&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        // IdCliente is sent only for a positive argument and while the stored ID_CLIENTE is below
        // 999999.
        if (idCliente > 0 && getQuavovelContext(ctx).getApplicationData().ID_CLIENTE() < 999999L)
            url += "&IdCliente=" + idCliente;
        List<Evento> res = null;
        try {
            // The network attempt comes first so the list is fresh whenever the server answers.
            res = (List<Evento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Evento.class), url, false);
        } catch (Exception e) {
            try {
                res = (List<Evento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Evento.class), url, true);
            } catch (Exception e1) {
            }
        }
        // Reached when both attempts threw or returned null; this last call lets the caller see
        // the failure.
        if (res == null)
            res = (List<Evento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Evento.class), url, false);

        return res;
    }

    public static List<Beacon> readBeacons(final Context ctx) throws Exception {
        // The beacon section's CacheControl decides whether the stored copy may be used.
        CacheControl cacheBeacon = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheBeaconOk();
        boolean read = cacheBeacon.isUseCache();
        List<Beacon> res = readBeacons(ctx, read);
        // Only reached when the read did not throw, so a failed read leaves aggiornaCache uncalled
        // for this section.
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheBeacon);
        return res;
    }

    /**
     * Beacons are requested for the current event, language and user groups; GROUPS() is appended
     * unencoded.
     */
    public static List<Beacon> readBeacons(final Context ctx, boolean useCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Beacon&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        List<Beacon> res = (List<Beacon>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Beacon.class), url, useCache);
        return res;
    }

    /**
     * Reads agenda items and links each one to its content objects; the same linking already runs
     * in readAgende(ctx, useCache), and clearing the list first keeps each object from being added
     * twice.
     */
    public static List<Appuntamento> readAgende(final Context ctx) throws Exception {
        CacheControl cacheAgenda = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheAgendaOk();
        boolean read = cacheAgenda.isUseCache();
        List<Appuntamento> res = readAgende(ctx, read);
        // A null list from the reader would already have thrown inside readAgende(ctx, useCache),
        // so res is non-null here.
        for (Appuntamento a : res) {
            a.getOggetti().clear();
            // The count, not the id string, decides whether ids are parsed; a zero count leaves
            // the item with no objects.
            if (a.getNumeroOggettiAssociati() > 0) {
                // Example: ids "12,15" look up objects 12 and 15 and add those found. Ids must be
                // plain digits: " 15" or an empty piece makes Long.parseLong throw and the whole
                // read fail.
                String[] idOggetti = a.getIdOggettiAssociati().split(",");
                for (String idOggettoString : idOggetti) {
                    Map<String, Object> o = getQuavovelContext(ctx).getApplicationData().findOggetto(Long.parseLong(idOggettoString));
                    if (o != null)
                        a.getOggetti().add(o);
                }
            }
        }
        // Skipped when a lookup throws, so aggiornaCache is not called for the agenda section.
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheAgenda);
        return res;
    }

    /**
     * Builds the Incontro request for the current event, language and groups and resolves object
     * links in place; a null result from the reader throws NullPointerException in the loop.
     */
    public static List<Appuntamento> readAgende(final Context ctx, boolean useCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Incontro&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        List<Appuntamento> res = (List<Appuntamento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Appuntamento.class), url, useCache);
        for (Appuntamento a : res) {
            a.getOggetti().clear();
            if (a.getNumeroOggettiAssociati() > 0) {
                String[] idOggetti = a.getIdOggettiAssociati().split(",");
                for (String idOggettoString : idOggetti) {
                    Map<String, Object> o = getQuavovelContext(ctx).getApplicationData().findOggetto(Long.parseLong(idOggettoString));
                    if (o != null)
                        a.getOggetti().add(o);
                }
            }
        }
        return res;
    }

    public static List<SessioneCheckin> readSessioniCheckin(final Context ctx) throws Exception {
        // The check-in section's CacheControl chooses between the stored copy and the network.
        CacheControl cacheSessioniCheckin = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheSessioniCheckinOk();
        boolean read = cacheSessioniCheckin.isUseCache();
        List<SessioneCheckin> res = readSessioniCheckin(ctx, read);
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheSessioniCheckin);
        return res;
    }

    /**
     * Reads check-in sessions and, as a side effect, turns beacon support on once any session
     * carries a beacon UUID that UUID.fromString accepts. It never turns the flag off, so a later
     * read without such sessions leaves it as it was.
     */
    public static List<SessioneCheckin> readSessioniCheckin(final Context ctx, boolean useCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=CheckInSessione&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        List<SessioneCheckin> res = (List<SessioneCheckin>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), SessioneCheckin.class), url, useCache);
        if (res != null) {
            // beacons are enabled as soon as one session carries a valid UUID
            for (SessioneCheckin sessioneCheckin : res) {
                try {
                    // Only the parse matters: a null or malformed value throws and the loop moves
                    // on to the next session.
                    UUID.fromString(sessioneCheckin.getBeaconsUuid());
                    getQuavovelContext(ctx).getApplicationData().BEACON(true);
                    break;
                } catch (Exception ee) {

                }
            }
        }
        return res;
    }

    /**
     * Returns null without any request when the stored user id is zero or negative. The request
     * carries no TypeDevice or group, always goes to the network, and drops entries of type 1
     * whose IdObject is not an appointment in the stored agenda.
     */
    public static List<MyAgendaView> readMyAgendaView(final Context ctx) throws Exception {
        if (getQuavovelContext(ctx).getApplicationData().ID_USER() <= 0)
            return null;
        String url = ApplicationData_V2.BASE_URL + "Export.ashx";
        url += "?ReleaseParserEngine=3";
        url += "&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO();
        url += "&Tipo=MyAgendaView";
        url += "&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&IdUtente=" + getQuavovelContext(ctx).getApplicationData().ID_USER();
        List<MyAgendaView> res = (List<MyAgendaView>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), MyAgendaView.class), url, false);
        if (res != null) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked; entries of other types are kept.
            for (int i = res.size() - 1; i >= 0; i--) {
                if (res.get(i).getTypeMyAgenda() == 1 && getQuavovelContext(ctx).getApplicationData().findAppuntamentoInAgenda(res.get(i).getIdObject()) == null)
                    res.remove(i);
            }
        }

        return res;
    }

    /**
     * Also returns null without a positive user id, although the user id itself is not sent, only
     * event and language.
     */
    public static List<ToMatchingRoom> readToMatchingRooms(final Context ctx) throws Exception {
        if (getQuavovelContext(ctx).getApplicationData().ID_USER() <= 0)
            return null;
        String url = ApplicationData_V2.BASE_URL + "Export.ashx";
        url += "?ReleaseParserEngine=3";
        url += "&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO();
        url += "&Tipo=ToMatchingRoom";
        url += "&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        // Always read from the network, with no cache fallback.
        List<ToMatchingRoom> res = (List<ToMatchingRoom>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), ToMatchingRoom.class), url, false);
        return res;
    }

    /**
     * Needs no user; always read from the network, with only event and language in the request.
     */
    public static List<AdvConfig> readAdvConfig(final Context ctx) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx";
        url += "?ReleaseParserEngine=3";
        url += "&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO();
        url += "&Tipo=AdvConfig";
        url += "&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        List<AdvConfig> res = (List<AdvConfig>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), AdvConfig.class), url, false);
        return res;
    }

    /**
     * Returns null without a positive user id; the same stored id is sent as IdEvtUser and the
     * list is always read from the network.
     */
    public static List<MatchTableAppointment> readAppointmentsTable(final Context ctx) throws Exception {
        if (getQuavovelContext(ctx).getApplicationData().ID_USER() <= 0)
            return null;
        String url = ApplicationData_V2.BASE_URL + "Export.ashx";
        url += "?ReleaseParserEngine=3";
        url += "&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO();
        url += "&Tipo=AppointmentListView";
        url += "&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&IdEvtUser=" + getQuavovelContext(ctx).getApplicationData().ID_USER();
        List<MatchTableAppointment> res = (List<MatchTableAppointment>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), MatchTableAppointment.class), url, false);
        return res;
    }

    /**
     * Builds the repository tree in place: for each node, every entry whose path equals the node's
     * physical path, case ignored, is appended as a child, and then the same is done for those
     * children. Children lists are not cleared, so a second call on the same nodes adds
     * duplicates, and a chain of paths leading back to an earlier node would recurse without end.
     */
    private static void aggiungiFigli(List<FsEntry> finali, List<FsEntry> daAggiungere) {
        for (FsEntry centro : daAggiungere) {
            for (FsEntry finale : finali) {
                if (finale.getPath().equalsIgnoreCase(centro.getPathFisico())) {
                    // An entry is attached under every node that shares its parent's physical
                    // path, so it can appear in more than one place.
                    centro.getEntries().add(finale);
                }
            }
            // Recursion goes into the children just attached, so the call depth equals the depth
            // of the tree.
            aggiungiFigli(finali, centro.getEntries());
        }

    }

    public static List<FsEntry> readRepository(final Context ctx) throws Exception {
        CacheControl cacheRepository = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheRepositoryOk();
        boolean read = cacheRepository.isUseCache();
        // The repository section's CacheControl chooses the source; aggiornaCache runs only after
        // a read that did not throw.
        List<FsEntry> res = readRepository(ctx, read);
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheRepository);
        return res;
    }

    /**
     * Reads the flat repository listing and returns only the language root entries, with the other
     * entries hung beneath them by aggiungiFigli.
     */
    public static List<FsEntry> readRepository(final Context ctx, boolean useCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Repository&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        // A null list would throw in the root loop below.
        List<FsEntry> res = (List<FsEntry>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), FsEntry.class), url, useCache);
        // Example: event 12 with languages "IT,EN" and current language EN gives root "/12/EN";
        // with current language DE it falls back to the first listed, giving "/12/IT". The stored
        // event must be present, since its languages choose the root.
        String radice = "/" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "/";
        String lingue = getQuavovelContext(ctx).getApplicationData().evento().getLanguages();
        // contains tests the language string as plain text, not as separate comma-separated items.
        if (lingue.contains(getQuavovelContext(ctx).getApplicationData().LINGUA))
            radice += getQuavovelContext(ctx).getApplicationData().LINGUA;
        else {
            radice += lingue.split(",")[0];
        }
        // Roots are collected into a separate list so the flat list stays whole for the child
        // matching.
        List<FsEntry> centro = new ArrayList<>();
        for (FsEntry i : res) {
            // An ends-with test, case ignored, so any entry whose path finishes with the root
            // counts as a root.
            if (i.getPath().toLowerCase().endsWith(radice.toLowerCase()))
                centro.add(i);
        }
        // Children are looked up in the whole flat list, roots included.
        aggiungiFigli(res, centro);
        return centro;
    }

    /**
     * Reads the current event and then makes sure its splash, header and background images are
     * stored locally. The stored copy is used only when every event section allows it; otherwise
     * the event comes from the network and only the stale sections' images are downloaded again.
     * Afterwards the sections are passed to aggiornaCache and ASK_PWD follows the event's private
     * flag.
     */
    public static Evento readEvento(final Context ctx) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Evento&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        // 800x1280 is kept when the display size cannot be read, so the width and height are
        // always sent.
        Point size = new Point();
        size.x = 800;
        size.y = 1280;
        try {
            size = Utility.getDisplaySize(null);
        } catch (Exception e) {

        }
        url += "&DEVICEWIDTH=" + size.x;
        url += "&DEVICEHEIGHT=" + size.y;
        CacheControl[] cacheEvento = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheEventoOk();
        boolean read = true;
        // read stays true only while every section allows the cache, and an empty array leaves it
        // true. Example: sections allowing true, false, true give false.
        for (CacheControl c : cacheEvento) {
            if (read && c.isUseCache())
                read = true;
            else
                read = false;
        }
        List<Evento> eventi = (List<Evento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Evento.class), url, read);
        // A null list returns null before any image or cache work; an empty list throws on get(0).
        if (eventi == null) return null;
        Evento evento = eventi.get(0);
        // Network path: only the sections whose CacheControl refused the cache have their images
        // downloaded again.
        if (!read) {
            for (CacheControl c : cacheEvento) {
                if (!c.isUseCache()) {
                    // Sections other than splash, header and background need no image work here.
                    switch (c.getSezione()) {
                        case SplashScreen:
                            try {
                                Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH " + evento.getSplashscreen());
                                Utility.createDrawable(getQuavovelContext(ctx), evento.getSplashscreen());
                            } catch (Exception e) {
                                Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH", e);
                            }
                            break;
                        case Header:
                            try {
                                // The inner header is fetched only when the main header is
                                // non-empty; an empty main header skips both, and a null one
                                // throws into the catch.
                                if (!evento.getHeader1().isEmpty()) {
                                    Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER " + evento.getHeader1());
                                    Utility.createDrawable(getQuavovelContext(ctx), evento.getHeader1());
                                    if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0) {
                                        Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER INTERNO " + evento.getHeaderInterne());
                                        Utility.createDrawable(getQuavovelContext(ctx), evento.getHeaderInterne());
                                    }
                                }


                            } catch (Exception e) {
                                Log.d("QUAVOVEL-INIT", "LEGGO L'HEADER", e);
                            }
                            break;
                        case Sfondo: {
                            try {
                                Log.d("QUAVOVEL-INIT", "LEGGO LO SFONDO " + evento.getSfondo());
                                // Backgrounds pass the extra argument 2 both to createDrawable
                                // and, on the cached path, to drawableUrl, so the download and the
                                // local check refer to the same image.
                                Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondo(), 2);
                                if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0) {
                                    Log.d("QUAVOVEL-INIT", "LEGGO SFONDO INTERNO " + evento.getSfondoInterne());
                                    Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondoInterne(), 2);
                                }
                            } catch (Exception e) {
                                Log.d("QUAVOVEL-INIT", "LEGGO LO SFONDO", e);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } else {
            try {
                // Cached path: each image is checked by its drawable URL and downloaded only when
                // missing. One try covers all checks, so the first failure skips the remaining
                // images.
                boolean haveSplash = IoUtils.isUrlInCache(getQuavovelContext(ctx), Utility.drawableUrl(evento.getSplashscreen()));
                Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO LO SPLASH IN LOCALE: " + haveSplash);
                if (!haveSplash)
                    Utility.createDrawable(getQuavovelContext(ctx), evento.getSplashscreen());
                boolean haveHeader = IoUtils.isUrlInCache(getQuavovelContext(ctx), Utility.drawableUrl(evento.getHeader1()));
                Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO HEADER IN LOCALE: " + haveHeader);
                if (!haveHeader)
                    Utility.createDrawable(getQuavovelContext(ctx), evento.getHeader1());
                if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0) {
                    boolean haveHeaderInterne = IoUtils.isUrlInCache(getQuavovelContext(ctx), Utility.drawableUrl(evento.getHeaderInterne()));
                    Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO HEADR INTERNE IN LOCALE: " + haveHeaderInterne);
                    if (!haveHeaderInterne)
                        Utility.createDrawable(getQuavovelContext(ctx), evento.getHeaderInterne());
                }
                boolean haveSfondo = IoUtils.isUrlInCache(getQuavovelContext(ctx), Utility.drawableUrl(evento.getSfondo(), 2));
                Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO SFONDO IN LOCALE: " + haveSfondo);
                if (!haveSfondo)
                    Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondo(), 2);
                if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0) {
                    boolean haveSfondoInterne = IoUtils.isUrlInCache(getQuavovelContext(ctx), Utility.drawableUrl(evento.getSfondoInterne(), 2));
                    Log.d("QUAVOVEL-INIT", "CONTROLLO SE HO SFONDO INTERNE IN LOCALE: " + haveSfondoInterne);
                    if (!haveSfondoInterne)
                        Utility.createDrawable(getQuavovelContext(ctx), evento.getSfondoInterne(), 2);
                }
            } catch (Exception e) {
                Log.d("QUAVOVEL-INIT", "LEGGO LO SPLASH", e);
            }
        }
        // Runs on both paths, since the image errors are caught above; only a failing read or
        // get(0) skips it.
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheEvento);
        // Set on every read, so a public event clears a flag left by a private one.
        getQuavovelContext(ctx).getConfigConstants().ASK_PWD = evento.isEventoPrivato();
        return evento;
    }

    /**
     * Looks up an event by its code, scoped to the stored client when that id is positive. Unlike
     * the other readEvento, it always reads from the network, lets a display size failure
     * propagate, and stores nothing.
     */
    public static Evento readEvento(final Context ctx, String codice) throws Exception {
        Map<String, String> args = new HashMap<>();
        args.put("Codice", codice);
        long idCliente = getQuavovelContext(ctx).getApplicationData().ID_CLIENTE();
        if (idCliente > 0)
            args.put("IdCliente", "" + idCliente);
        // Uses the shared URL builder with parser version 3 instead of assembling the query by
        // hand.
        String url = Utility.buildExportUrl(getQuavovelContext(ctx), 3, "Evento", args);
        Point size = Utility.getDisplaySize(null);
        url += "&DEVICEWIDTH=" + size.x;
        url += "&DEVICEHEIGHT=" + size.y;
        List<Evento> eventi = (List<Evento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Evento.class), url, false);
        // Throws when no event matches, since get(0) fails on an empty list; a null list throws
        // NullPointerException.
        Evento evento = eventi.get(0);
        return evento;
    }

    /**
     * Reads event parameters and copies recognized keys into the config constants; unknown keys
     * are ignored. The stored copy is used only when the parameters section and every event
     * section allow it, and the raw list is returned.
     */
    public static List<ParametroEvento> readParametriEvento(final Context ctx) throws Exception {
        String url = Utility.buildExportUrl(getQuavovelContext(ctx), 3, "ParametriEvento", null);
        CacheControl cacheParametri = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheParametriOk();
        CacheControl[] cacheEvento = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheEventoOk();
        // Example: parameters allow the cache but one event section does not, so read ends false
        // and the list comes from the network.
        boolean read = cacheParametri.isUseCache();
        for (CacheControl c : cacheEvento) {
            if (read && c.isUseCache())
                read = true;
            else
                read = false;
        }
        // The cast assumes the handler built ParametroEvento items.
        List<ParametroEvento> parametri = (List<ParametroEvento>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), ParametroEvento.class), url, read);
        // Reset runs before the loop, so a key absent from this list, or a numeric value that
        // fails to parse, keeps the reset value rather than the previous one.
        getQuavovelContext(ctx).getConfigConstants().reset();
        // A null list from the reader throws NullPointerException here, after the reset has
        // already run.
        for (ParametroEvento p : parametri) {
            if (p.getKey().equalsIgnoreCase("EVENT_CODE")) {
                // Flags of this kind are true only for "true" or "S" in any case; "1" or "yes"
                // give false.
                getQuavovelContext(ctx).getConfigConstants().EVENT_CODE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CHECK_UPDATE")) {
                getQuavovelContext(ctx).getConfigConstants().CHECK_UPDATE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("APP_GENERICA")) {
                getQuavovelContext(ctx).getConfigConstants().APP_GENERICA = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("EVENTO_SINGOLO")) {
                getQuavovelContext(ctx).getConfigConstants().EVENTO_SINGOLO = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("SHAREONFACEBOOKENABLED")) {
                getQuavovelContext(ctx).getConfigConstants().FACEBOOK = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("PDFVIEWERCANSENDMAIL")) {
                getQuavovelContext(ctx).getConfigConstants().SHARE_PDF = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("SHOW_WAIT")) {
                getQuavovelContext(ctx).getConfigConstants().SHOW_WAIT = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("SHOW_SPLASH")) {
                getQuavovelContext(ctx).getConfigConstants().SHOW_SPLASH = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("EVENTI_LIST_ASC")) {
                getQuavovelContext(ctx).getConfigConstants().EVENTI_LIST_ASC = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CANCREATENEWUSERS")) {
                getQuavovelContext(ctx).getConfigConstants().ALLOW_NEW_USER = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("USESOCIALLOGIN")) {
                getQuavovelContext(ctx).getConfigConstants().USE_SOCIAL_LOGIN = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CANUSERLOGIN")) {
                getQuavovelContext(ctx).getConfigConstants().CAN_USER_LOGIN = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("USEQRCODELOGIN")) {
                getQuavovelContext(ctx).getConfigConstants().USE_QRCODE_LOGIN = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("NETWORKING")) {
                getQuavovelContext(ctx).getConfigConstants().NETWORKING = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("USEBOOKMARKS")) {
                getQuavovelContext(ctx).getConfigConstants().BOOKMARKS = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CENTERHOMEBUTTONS")) {
                getQuavovelContext(ctx).getConfigConstants().CENTER_HOME_BUTTONS = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CANSKIPAUTHENTICATION")) {
                getQuavovelContext(ctx).getConfigConstants().CAN_SKIP_AUTHENTICATION = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("APPSTORE_ANDROID")) {
                getQuavovelContext(ctx).getConfigConstants().PLAY_STORE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("USE_YOUTUBE_QUAVOVEL_SERVICE")) {
                getQuavovelContext(ctx).getConfigConstants().USE_YOUTUBE_QUAVOVEL_SERVICE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("MULTIEVENT")) {
                // MULTIEVENT writes EVENTO_SINGOLO inverted, so whichever of the two keys comes
                // later in the list wins. Example: MULTIEVENT "S" sets EVENTO_SINGOLO to false.
                getQuavovelContext(ctx).getConfigConstants().EVENTO_SINGOLO = !p.getValue().equalsIgnoreCase("true") && !p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CANDOWNLOADALLDOCUMENTS") || p.getKey().equalsIgnoreCase("DOWNLOADALLDOCUMENT")) {
                getQuavovelContext(ctx).getConfigConstants().CAN_DOWNLOAD_ALL_DOCUMENTS = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("ALLOWCONTENTRATING")) {
                getQuavovelContext(ctx).getConfigConstants().ALLOW_CONTENT_RATING = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("TORCH_FREQUENCY")) {
                try {
                    // Values arrive in seconds and are stored in milliseconds: "30" becomes 30000.
                    // A non-numeric value is ignored and the reset value stays.
                    getQuavovelContext(ctx).getConfigConstants().TORCH_FREQUENCY = Long.parseLong(p.getValue()) * 1000;
                } catch (Exception e) {
                }
            } else if (p.getKey().equalsIgnoreCase("POLLING_FREQUENCY")) {
                try {
                    getQuavovelContext(ctx).getConfigConstants().POLLING_FREQUENCY = Long.parseLong(p.getValue()) * 1000;
                } catch (Exception e) {
                }
            } else if (p.getKey().equalsIgnoreCase("FLASH_TEXT")) {
                getQuavovelContext(ctx).getConfigConstants().FLASH_TEXT = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("FLASH_ON_TIME")) {
                try {
                    getQuavovelContext(ctx).getConfigConstants().FLASH_ON_TIME = Long.parseLong(p.getValue()) * 1000;
                } catch (Exception e) {
                }
            } else if (p.getKey().equalsIgnoreCase("BUTTON_ACTIVATION_DATE")) {
                try {
                    // The pattern has no time zone, so the value is read in the device's default
                    // zone; a bad value is printed and the reset value stays.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    getQuavovelContext(ctx).getConfigConstants().BUTTON_ACTIVATION_DATE = sdf.parse(p.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (p.getKey().equalsIgnoreCase("GRUPPO_0_ID")) {
                try {
                    getQuavovelContext(ctx).getConfigConstants().GRUPPO_0_ID = Long.parseLong(p.getValue());
                } catch (Exception e) {
                    // Fallback used when the value is not a number.
                    getQuavovelContext(ctx).getConfigConstants().GRUPPO_0_ID = 13758;
                }
            } else if (p.getKey().equalsIgnoreCase("MAX_RATING")) {
                try {
                    getQuavovelContext(ctx).getConfigConstants().MAX_RATING = Long.parseLong(p.getValue());
                } catch (Exception e) {
                    // A non-numeric MAX_RATING falls back to 5.
                    getQuavovelContext(ctx).getConfigConstants().MAX_RATING = 5;
                }
            } else if (p.getKey().equalsIgnoreCase("PROFILE_EDITABLE")) {
                // These flags go through Utility.convertToBool rather than the "true"/"S" test
                // used above.
                getQuavovelContext(ctx).getConfigConstants().PROFILE_EDITABLE = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("APP_TOPBAR_TITLE")) {
                getQuavovelContext(ctx).getConfigConstants().APP_TOPBAR_TITLE = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_PROFILE")) {
                getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_PROFILE = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MESSAGE")) {
                getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MESSAGE = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYAGENDA")) {
                getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MYAGENDA = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYQRCODE")) {
                getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MYQRCODE = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("ALLOW_PROFILE_COMPLETION")) {
                getQuavovelContext(ctx).getConfigConstants().ALLOW_PROFILE_COMPLETION = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("LEAD_RETRIEVAL")) {
                getQuavovelContext(ctx).getConfigConstants().LEAD_RETRIEVAL = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("LOGIN_WITH_PASSWORD")) {
                getQuavovelContext(ctx).getConfigConstants().LOGIN_WITH_PASSWORD = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("PROFILEPICTURE_EDITABLE")) {
                getQuavovelContext(ctx).getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SOCIAL_FILTER_POSTS")) {
                getQuavovelContext(ctx).getConfigConstants().SOCIAL_FILTER_POSTS = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("PRIVACY_TEXT")) {
                getQuavovelContext(ctx).getConfigConstants().PRIVACY_TEXT = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("USE_PRIVACY_WEB")) {
                getQuavovelContext(ctx).getConfigConstants().USE_PRIVACY_WEB = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SHOW_USER_DELETION")) {
                getQuavovelContext(ctx).getConfigConstants().SHOW_USER_DELETION = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("TABBED_AGENDA")) {
                getQuavovelContext(ctx).getConfigConstants().TABBED_AGENDA = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SIDEMENU_HIDE_HOME_BUTTONS")) {
                getQuavovelContext(ctx).getConfigConstants().SIDEMENU_HIDE_HOME_BUTTONS = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("USERPASSWORD_EDITABLE")) {
                getQuavovelContext(ctx).getConfigConstants().CAMBIO_PWD = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_NETWORKING")) {
                getQuavovelContext(ctx).getConfigConstants().SIDE_MENU_SHOW_NETWORKING = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("PRIVACY_PDF_URL")) {
                getQuavovelContext(ctx).getConfigConstants().PRIVACY_PDF_URL = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("LOGIN_NOTES")) {
                getQuavovelContext(ctx).getConfigConstants().LOGIN_NOTES = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("USE_SIGNALR_CHAT_API")) {
                getQuavovelContext(ctx).getConfigConstants().NEW_CHAT = Utility.convertToBool(p.getValue());
            } else if (p.getKey().equalsIgnoreCase("SIDEMENU_TABBAR_EXTRAITEM1")) {
                try {
                    getQuavovelContext(ctx).getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1 = Long.parseLong(p.getValue());
                } catch (Exception e) {
                    // A non-numeric extra item id becomes 0.
                    getQuavovelContext(ctx).getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1 = 0;
                }
            } else if (p.getKey().equalsIgnoreCase("QR_GAMIFICATION_URL")) {
                getQuavovelContext(ctx).getConfigConstants().QR_GAMIFICATION_URL = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("UK_DOMAIN_WEBVIEW")) {
                getQuavovelContext(ctx).getConfigConstants().UK_DOMAIN_WEBVIEW = p.getValue();
            } else if (p.getKey().equalsIgnoreCase("USERS_SORTING")) {
                getQuavovelContext(ctx).getConfigConstants().USERS_SORTING = p.getValue();
            }
        }
        // Guarantees a non-null title for code that reads it after this method.
        if (getQuavovelContext(ctx).getConfigConstants().APP_TOPBAR_TITLE == null)
            getQuavovelContext(ctx).getConfigConstants().APP_TOPBAR_TITLE = "";
        // Event 464 always allows editing the profile picture, whatever its parameter says.
        if (getQuavovelContext(ctx).getApplicationData().ID_EVENTO() == 464)
            getQuavovelContext(ctx).getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE = true;
        // Called last, so the application's own adjustments see every value set above.
        getQuavovelContext(ctx).customizeEventParameters();
        return parametri;
    }

    public static List<Funzione> readFunzioni(final Context ctx) throws Exception {
        // The section for the function buttons decides whether both lists below may come from the
        // stored copy.
        CacheControl cacheTasti = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheTastiOk();
        boolean read = cacheTasti.isUseCache();
        List<Funzione> res = readFunzioni(ctx, read);
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheTasti);
        return res;
    }

    /**
     * Reads functions and the function-to-object-type links with the same cache flag, then
     * attaches to each function the types whose IdFunzione equals its id, each one filled with its
     * objects.
     */
    public static List<Funzione> readFunzioni(final Context ctx, boolean readCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Funzione&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        // A null list here throws in the loop below and fails the whole read.
        List<Funzione> res = (List<Funzione>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), Funzione.class), url, readCache);
        url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=AssFunzioniTipoOggetto&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        List<TipoOggetto> resTipoOggetti = (List<TipoOggetto>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), TipoOggetto.class), url, readCache);
        List<Funzione> daRimuovere = new ArrayList<>();
        for (Funzione f : res) {
            List<TipoOggetto> oggFunzione = new ArrayList<>();
            // The full link list is scanned once per function, so the work grows with functions
            // times links.
            for (TipoOggetto o : resTipoOggetti) {
                if (o.getIdFunzione() == f.getId())
                    oggFunzione.add(o);
            }
            for (TipoOggetto o : oggFunzione) {
                // associaOggetti fills the type from the stored objects before it is attached to
                // the function.
                int quanti = associaOggetti(ctx, o);
                if (quanti >= 0 || o.getTipoBaseTipoOggetto().equalsIgnoreCase("agenda") || o.getTipoBaseTipoOggetto().equalsIgnoreCase("Repository"))
                    f.getTipiOggetto().add(o);
            }
        }
        res.removeAll(daRimuovere);
        return res;
    }

    public static List<Map<String, Object>> readOggetti(final Context ctx) throws Exception {
        CacheControl cacheOggetti = getQuavovelContext(ctx).getService(CacheControlService.class).isCacheContenutiOk();
        boolean read = cacheOggetti.isUseCache();
        // The contents section's CacheControl chooses the source; aggiornaCache runs only after a
        // read that did not throw.
        List<Map<String, Object>> res = readOggetti(ctx, read);
        getQuavovelContext(ctx).getService(CacheControlService.class).aggiornaCache(cacheOggetti);
        return res;
    }

    /**
     * Reads content objects as key-value maps and, for each one, unzips the first downloadable
     * archive it names into storage keyed by the object's Id.
     */
    public static List<Map<String, Object>> readOggetti(final Context ctx, boolean useCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Visibile=True&VisibleInGenericApp=True&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Oggetto&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
        url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
        // A null result skips the archive pass and is returned as it is.
        List<Map<String, Object>> res = readMapData(ctx, url, useCache);
        if (res != null) {
            for (Map<String, Object> d : res) {
                for (String dKey : d.keySet()) {
                    // For the url and Archivio Web keys, an Archivio Web value wins whenever
                    // present; the url value is kept only when there is no Archivio Web and it
                    // ends in zip.
                    if (dKey.equalsIgnoreCase("url") || dKey.equalsIgnoreCase("Archivio Web")) {
                        String archivioWeb = (String) d.get(dKey);
                        String archivioLocale = (String) d.get("Archivio Web");
                        if (archivioLocale != null || !archivioWeb.toLowerCase().endsWith("zip")) {
                            archivioWeb = archivioLocale;
                        }
                        if (archivioWeb != null) {
                            IoUtils.unzipAndSave(getQuavovelContext(ctx), "" + d.get("Id"), archivioWeb);
                            // break stops at the first saved archive, so each object gets at most
                            // one unzip, and the map's key order decides which key is seen first.
                            break;
                        }
                    } else {
                        String dValue = "" + d.get(dKey);
                        // Any other value counts when it starts with http and ends with zip, case
                        // ignored; a null value turns into the text null, which matches neither
                        // test.
                        if (dValue.toLowerCase().startsWith("http") && dValue.toLowerCase().endsWith("zip")) {
                            IoUtils.unzipAndSave(getQuavovelContext(ctx), "" + d.get("Id"), dValue);
                            break;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Looks up the stored objects for a type, stores them on it and returns how many; a null
     * lookup result would throw on size().
     */
    public static int associaOggetti(Context ctx, TipoOggetto t) throws Exception {
        List<Map<String, Object>> oggetti = getQuavovelContext(ctx).getApplicationData().findOggetto(t);
        t.setOggetti(oggetti);
        return oggetti.size();
    }

    /**
     * Reads object types, always trying the stored copy first, splits each description at its last
     * @ into name and base type, attaches objects, and sets CREDITS when a type tagged CREDITS has
     * any objects. Any failure is logged and whatever list was read is returned, possibly null.
     */
    public static List<TipoOggetto> readGruppi(final Context ctx) throws Exception {
        List<TipoOggetto> res = null;
        int i = -1;
        try {
            String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getQuavovelContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=TipoOggetto&Lingua=" + getQuavovelContext(ctx).getApplicationData().LINGUA;
            url += "&Gruppo=" + getQuavovelContext(ctx).getApplicationData().GROUPS();
            res = (List<TipoOggetto>) readObjectData(ctx, new ObjectContentHandler(getQuavovelContext(ctx), TipoOggetto.class), url, true);
            // Cleared before the loop so the flag reflects only this read.
            getQuavovelContext(ctx).getConfigConstants().CREDITS = false;
            for (TipoOggetto tipoOggetto : res) {
                i++;
                if (tipoOggetto.getDescrizione() != null) {
                    tipoOggetto.setIdTipoOggetto(tipoOggetto.getId());
                    // Example: "Speakers@agenda" gives name "Speakers" and base type "agenda". A
                    // description without @ makes substring(0, -1) throw; the catch logs index i,
                    // the types after it stay unprocessed, and the list is still returned.
                    tipoOggetto.setNomeTipoOggetto(tipoOggetto.getDescrizione().substring(0, tipoOggetto.getDescrizione().lastIndexOf("@")));
                    tipoOggetto.setTipoBaseTipoOggetto(tipoOggetto.getDescrizione().substring(tipoOggetto.getDescrizione().lastIndexOf("@") + 1));
                    associaOggetti(ctx, tipoOggetto);
                    if ("CREDITS".equalsIgnoreCase(tipoOggetto.getTag()) && tipoOggetto.getOggetti() != null && tipoOggetto.getOggetti().size() > 0)
                        getQuavovelContext(ctx).getConfigConstants().CREDITS = true;
                }
            }
        } catch (Throwable t) {
            // i is the index of the type being processed at the failure, or -1 if the failure came
            // before the loop.
            Log.d("AT-GRUPPI", String.valueOf(i));
            t.printStackTrace();
        }
        return res;
    }

    /**
     * Posts the old and new password as a form body to the user endpoint and returns the raw
     * response as text decoded with the platform charset; any failure returns null.
     */
    public static Object changePassword(Context ctx, long idEvtUser, String oldPass, String newPass) {
        String url = ApplicationData_V2.BASE_URL + "api/EvtUtenti.ashx?m=passwordChange&ID_U=" + idEvtUser;
        Object res = null;
        try {
            // Uri.encode escapes characters such as & and =, so passwords that contain them cannot
            // split the form body.
            byte[] read = IoUtils.post(url, "OP=" + Uri.encode(oldPass) + "&NP=" + Uri.encode(newPass));
            res = new String(read);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Parses the XML at url into a list of maps. The flag chooses the stored copy; when that copy
     * fails to parse, the same handler parses a network copy. A failed network parse is not
     * retried, and the handler's result is returned either way.
     */
    public static List<Map<String, Object>> readMapData(Context context, String url, boolean clear) throws Exception {
        MapContentHandler contentHandler = new MapContentHandler(getQuavovelContext(context));
        // readData reports only parse failures through false; errors reading the bytes are thrown
        // straight to the caller.
        if (!readData(context, url, contentHandler, clear)) {
            if (clear) {
                readData(context, url, contentHandler, false);
            }
        }
        return contentHandler.getMap();
    }

    public static Object readObjectData(Context context, ObjectContentHandler contentHandler, String url, boolean readFromCache) throws Exception {
        // Same stored-then-network fallback as readMapData, for an object handler; callers cast
        // the returned Object to the list type their handler builds.
        if (!readData(context, url, contentHandler, readFromCache)) {
            if (readFromCache) {
                readData(context, url, contentHandler, false);
            }
        }
        return contentHandler.getObject();
    }

    /**
     * Returns true only when the bytes parse completely. Null bytes make ByteArrayInputStream
     * throw inside the try and count as a failure, while exceptions from reading the file itself
     * propagate to the caller.
     */
    private static boolean readData(Context context, String url, ContentHandler contentHandler, boolean readFromCache) throws Exception {
        // A new factory and parser are built on each call, so the worker threads never share a
        // parser.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        XMLReader parser = factory.newSAXParser().getXMLReader();
        try {
            // Turning off external entities keeps the parser from fetching or expanding outside
            // resources named in the XML.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // parser does not support these features
        }
        parser.setContentHandler(contentHandler);
        byte[] bytes = null;
        if (readFromCache) {
            // The stored-copy read goes through the same IoUtils layer, keyed by the full url,
            // query included.
            bytes = IoUtils.getFile(getQuavovelContext(context), url);
        } else {
            bytes = IoUtils.getFileNoCache(getQuavovelContext(context), url);
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            parser.parse(new InputSource(bais));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the url like readData but parses it with XmlParseUtil into Oggetto objects; a parse
     * failure or null bytes yields an empty list, while read errors propagate.
     */
    private static List<Oggetto> readDataOggetti(Context context, String url, boolean readFromCache) throws Exception {
        byte[] bytes = null;
        if (readFromCache) {
            bytes = IoUtils.getFile(getQuavovelContext(context), url);
        } else {
            bytes = IoUtils.getFileNoCache(getQuavovelContext(context), url);
        }
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            return XmlParseUtil.parseList(Oggetto.class, inputStream);
        } catch (Exception e) {

        }
        return new ArrayList<Oggetto>();
    }

    /**
     * Holds five values about a user: groups, password expiry, cessation date, user name and id,
     * all settable after construction.
     */
    public static class AuthRes {
        private String groups;
        private Date scadenzaPassword;
        private Date cessazioneUtente;
        private long idUser;
        private String user;

        /**
         * The constructor takes user before idUser, an order that differs from the field order
         * above.
         */
        public AuthRes(String groups, Date scadenzaPassword, Date cessazioneUtente, String user, long idUser) {
            this.groups = groups;
            this.scadenzaPassword = scadenzaPassword;
            this.cessazioneUtente = cessazioneUtente;
            this.user = user;
            this.idUser = idUser;
        }

        public String getGroups() {
            return groups;
        }

        public void setGroups(String groups) {
            this.groups = groups;
        }

        public Date getScadenzaPassword() {
            return scadenzaPassword;
        }

        public void setScadenzaPassword(Date scadenzaPassword) {
            this.scadenzaPassword = scadenzaPassword;
        }

        public Date getCessazioneUtente() {
            return cessazioneUtente;
        }

        public void setCessazioneUtente(Date cessazioneUtente) {
            this.cessazioneUtente = cessazioneUtente;
        }

        public long getIdUser() {
            return idUser;
        }

        public void setIdUser(long idUser) {
            this.idUser = idUser;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }
    }
}
