/*
 * Builds the app's home screen as a grid of function buttons taken from the application data, with
 * badges that fill in asynchronously, an optional news panel and beacon monitoring. onCreate
 * inflates the layout, may show an app-opening advert, prepares a beacon manager, builds the grid
 * and then checks password expiry and the account end date. onStart starts beacons, may show a
 * home-opening advert, sends the user to event selection when no event is loaded, asks for an
 * event password, and checks for an app update before downloading content. downloadContents runs
 * on a worker thread and rebuilds the grid on the UI thread afterwards. The advert flags
 * checkBanner and checkBannerAppOpen live on the application data object, not on this activity, so
 * their values outlast a single screen.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.receivers.BackgroundBeaconDetected;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.common.types.OnSuccess;
import com.raltalix.quavovel.data.socialwall.SocialWallService;
import com.raltalix.quavovel.domain.models.AdvConfig;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.services.EventoVersioneAppService;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.dialogs.InputPasswordDialogFragment;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the listener for the event-password dialog that onStart opens under the tag
 * "Accesso".
 */
public class HomeActivity  extends DeaActivity implements InputPasswordDialogFragment.DialogListener {

    /**
     * Static, so it lives as long as the process, not the activity. An update alert that is not
     * required is shown at most once per process, even across recreations of this screen.
     */
    private static boolean showAlertForNewVersion = true;
    /**
     * Stays null when the event has no beacons, which is why onStart, onRequestPermissionsResult
     * and onDestroy all check for null before using it.
     */
    private BeaconsManager beaconManager;
    /**
     * Loaded lazily by whichever advert check runs first, then reused by both. A null result is
     * not cached, so the next check asks the application data again.
     */
    private List<AdvConfig> advConfigs;

    private RelativeLayout rlNews;
    private ImageView ivNews;
    private TextView tvTitolo;
    private TextView tvTesto;

    /**
     * Rebuilds the whole grid on each call, so it can run again safely from onCreate, updateUI and
     * the end of a content download. Buttons fill rows left to right. Each row has two or three
     * cells, chosen from the list size after the event-specific padding.
     */
    private void buildHome(){
        // The news views are looked up only for event 679, so rlNews, ivNews, tvTitolo and tvTesto
        // stay null for every other event.
        if (getApplicationData().ID_EVENTO() == 679) {
            rlNews = (RelativeLayout) findViewById(R.id.rlNews);
            ivNews = (ImageView) findViewById(R.id.ivNews);
            tvTitolo = (TextView) findViewById(R.id.tvNewsTitle);
            tvTesto = (TextView) findViewById(R.id.tvNewsText);

            // Only the first news item is shown. With no news the panel is still coloured and made
            // visible, and its texts keep whatever the layout gives them.
            if (getApplicationData().NEWS != null && getApplicationData().NEWS.size() > 0){
                News news = getApplicationData().NEWS.get(0);

                ImageLoader.getInstance().displayImage(news.getImmagine(), ivNews);
                // fromHtml(...).toString() drops the markup and its styling, leaving plain text.
                tvTitolo.setText(Html.fromHtml(news.getTitolo()).toString());
                tvTesto.setText(Html.fromHtml(news.getSottotitolo()).toString());
            }

            tvTesto.setTextColor(Color.WHITE);
            tvTitolo.setTextColor(Color.WHITE);
            rlNews.setBackgroundColor(ThemeSettings.ActionBar.fillColor(this.getQuavovelContext()));
            rlNews.setVisibility(View.VISIBLE);
        }

        LinearLayout layout_general = (LinearLayout) findViewById(R.id.layout_general);
        // Without clearing, every rebuild would append a second copy of all rows.
        layout_general.removeAllViews();

        LayoutInflater vi = LayoutInflater.from(this);

        List<Funzione> funzioni = getApplicationData().findFunzioniHome();
        this.getQuavovelContext().checkFunzioniBeforeRender(funzioni);

        // For event 453 the list is padded with empty Funzione objects up to nine. For example, 4
        // functions get 5 blanks, giving three full rows of three. At nine or more, blankCount is
        // zero or negative and nothing is added.
        if (getApplicationData().ID_EVENTO() == 453) {
            int blankCount = 9 - funzioni.size();

            for (int i = 0; i < blankCount; i++) {
                funzioni.add(new Funzione());
            }
        }

        // Fewer than five functions use two columns, otherwise three. For example, 4 functions
        // give rows of 2 and 2; 7 give rows of 3, 3 and 1.
        boolean hasTwoColumns = funzioni.size() < 5;
        int columnsPerRow = hasTwoColumns ? 2 : 3;

        int index = 0;
        // A do-while loop, so at least one row is added even for an empty list. With zero
        // functions the inner loop never runs and one empty row is added.
        do {
            LinearLayout layout_row = (LinearLayout) vi.inflate(R.layout.layout_row_button_home, null);

            RelativeLayout[] rl = new RelativeLayout[]
            {
                (RelativeLayout) layout_row.findViewById(R.id.layout_cell_1),
                (RelativeLayout) layout_row.findViewById(R.id.layout_cell_2),
                (RelativeLayout) layout_row.findViewById(R.id.layout_cell_3)
            };

            // Each inflated row always has three cells; in two-column mode the third is hidden so
            // the first two share the width.
            if (hasTwoColumns)
                rl[2].setVisibility(View.GONE);

            // The badge settings are read again for every row, but they are the same for every
            // button in one build.
            Preferences preferences = Preferences.instance(this);
            final String modulesToBadge = preferences.moduleToBadge();
            final int modulesToBadgeCount = preferences.moduleToBadgeCount();
            final long moduleToBadgeUser = preferences.moduleToBadgeUser();

            int funzioneColor = ThemeSettings.textColorDefault(getQuavovelContext());

            // altre personalizzazioni
            if (getApplicationData().ID_EVENTO() == 426)
                funzioneColor = Color.WHITE;

            // index is not reset per row. It carries over, so each row resumes where the previous
            // one stopped. The loop ends at the row width or at the list end, whichever comes
            // first, leaving any remaining cells of the last row empty.
            for (int column = 0; index < funzioni.size() && column < columnsPerRow; column++, index++) {
                Funzione funzione = funzioni.get(index);
                RelativeLayout layout_button = (RelativeLayout) vi.inflate(R.layout.layout_button_home, null);

                ImageView image_button = (ImageView) layout_button.findViewById(R.id.image_button);
                TextView text_button = (TextView) layout_button.findViewById(R.id.text_button);
                final TextView tv_badge = (TextView) layout_button.findViewById(R.id.tv_badge);

                // Every button gets the same listener. The only per-button data attached is the
                // Funzione set as the tag further down.
                layout_button.setOnClickListener(getFunzioniClickListener());

                String label = funzione.getNome();
                // Any image value starting with "http", which covers https too, is loaded as it
                // is. Any other non-empty value is treated as a path under the API base URL. A
                // null or empty value falls back to the launcher icon.
                if (funzione.getImmagine() != null && !funzione.getImmagine().isEmpty()) {
                    if (funzione.getImmagine().startsWith("http")) {
                        ImageLoader.getInstance().displayImage(funzione.getImmagine(), image_button);
                    } else {
                        String url = ApplicationData_V2.QUAVOVEL_API_URL + funzione.getImmagine();

                        ImageLoader.getInstance().displayImage(url, image_button);
                    }
                } else {
                    // Below API M the compat helper loads the same launcher icon.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        image_button.setImageDrawable(getDrawable(R.drawable.ic_launcher));
                    } else {
                        Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_launcher);
                        image_button.setImageDrawable(image);
                    }
                }

                text_button.setText(label);

                // altre personalizzazioni
                if (getApplicationData().ID_EVENTO() == 624) {
                    text_button.setTypeface(FontSettings.getFontBold(this.getQuavovelContext()), Typeface.BOLD);
                }

                // The stored module badge is skipped when the stored badge user equals the current
                // user. Otherwise it shows when any object-type id of this function occurs in the
                // stored string and the stored count is positive. contains is a plain substring
                // test, so an id 12 also matches inside "3,112".
                if (moduleToBadgeUser != getApplicationData().ID_USER() && funzione.getTipiOggetto() != null) {
                    for (int iTipiOggetto = 0; iTipiOggetto < funzione.getTipiOggetto().size(); iTipiOggetto++) {
                        if (modulesToBadge.contains(String.valueOf(funzione.getTipiOggetto().get(iTipiOggetto).getId())) && modulesToBadgeCount > 0) {
                            tv_badge.setText(String.valueOf(preferences.moduleToBadgeCount()));
                            tv_badge.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }

                // Messaggi
                if (funzione.getTipiOggetto() != null && !funzione.getTipiOggetto().isEmpty()) {
                    // Only the first object type's tag is checked. When the callback arrives it
                    // either shows the pending message count or hides the badge, so a zero count
                    // also hides a badge set by the preference check above.
                    if ("MESSAGES".equalsIgnoreCase(funzione.getTipiOggetto().get(0).getTag())) {
                        // The callback holds this button's tv_badge. If buildHome runs again
                        // before it arrives, that view has already been removed from the grid and
                        // the update is not seen.
                        this.getQuavovelContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
                            @Override
                            public void done(MessagesCount messagesCount) {
                                String sBadgeCount = String.valueOf(messagesCount.messages);

                                if (messagesCount.messages > 0) {
                                    tv_badge.setText(sBadgeCount);
                                    tv_badge.setVisibility(View.VISIBLE);
                                } else {
                                    tv_badge.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }

                // Networking
                if (funzione.getTipiOggetto() != null && !funzione.getTipiOggetto().isEmpty()) {
                    // Same pattern as the messages badge, but it uses the chat count.
                    if ("NETWORKING".equalsIgnoreCase(funzione.getTipiOggetto().get(0).getTag())) {
                        this.getQuavovelContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
                            @Override
                            public void done(MessagesCount messagesCount) {
                                String sBadgeCount = String.valueOf(messagesCount.chats);

                                if (messagesCount.chats > 0) {
                                    tv_badge.setText(sBadgeCount);
                                    tv_badge.setVisibility(View.VISIBLE);
                                } else {
                                    tv_badge.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }

                // Social wall
                if (funzione.getId() == 10116 && getApplicationData().ID_USER() > 0) {
                    SocialWallService service = new SocialWallService(this.getQuavovelContext());
                    service.newContentsAvailable(new OnSuccess<Boolean>() {
                        @Override
                        public void success(Boolean newContents) {
                            if (newContents) {
                                tv_badge.setBackground(ContextCompat.getDrawable(HomeActivity.this, R.drawable.shape_circle_filled_green));
                                tv_badge.setText(" ");
                                tv_badge.setVisibility(View.VISIBLE);
                            } else {
                                tv_badge.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                Utility.setTextViewColor(text_button, funzioneColor);
                Utility.setTextViewTypeface(text_button);

                // set layout layoutParams of button with layout_gravity = center
                RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rel_btn.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout_button.setLayoutParams(rel_btn);
                rel_btn.setMargins(0, 0, 0, 0);

                layout_button.setTag(funzione);

                // column runs from 0 to 1 or 0 to 2, which matches the cell array index directly.
                rl[column].addView(layout_button);
            }

            LinearLayout.LayoutParams rel_row = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so this is 50 px above and below each row on any
            // screen density.
            rel_row.setMargins(0, 50, 0, 50);
            layout_row.setLayoutParams(rel_row);
            layout_row.setOrientation(LinearLayout.HORIZONTAL);
            layout_general.addView(layout_row);
        } while (index < funzioni.size());
    }

    /**
     * Runs once, from onCreate. The first AppOpening config whose date window contains today shows
     * the advert. It then clears both flags, so neither this check nor the home-opening check in
     * the following onStart shows another. Any exception is swallowed, so a broken advert config
     * never stops onCreate.
     */
    private void showAdvertisingAppOpening() {
        if (!getApplicationData().checkBannerAppOpen)
            return;

        if (!IoUtils.isNetworkConnected(this))
            return;

        try {
            if (this.advConfigs == null)
                this.advConfigs = getApplicationData().getAdvConfigs();

            if (this.advConfigs == null)
                return;

            Date today = new Date();

            for (AdvConfig adv : advConfigs) {
                if (adv.OpenMode == AdvConfig.enmOpenModes.AppOpening) {
                    Date startDate = adv.getStartDate();
                    Date endDate = adv.getEndDate();

                    // Both bounds are inclusive and a null bound is open. For example, a start
                    // date of yesterday and a null end date give started and notEnded both true,
                    // so the advert is shown.
                    boolean started = startDate == null || today.compareTo(startDate) >= 0;
                    boolean notEnded = endDate == null || today.compareTo(endDate) <= 0;

                    if (!started | !notEnded)
                        continue;

                    showAdv();

                    getApplicationData().checkBanner = false;
                    getApplicationData().checkBannerAppOpen = false;
                    break;
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Called from every onStart. A false checkBanner means an advert was just shown, so this call
     * only re-arms the flag and returns. That way, coming back from the advert screen does not
     * show it again. The network check comes first, so an offline start leaves the flag as it is.
     */
    private void showAdvertisingHomeOpening() {
        if (!IoUtils.isNetworkConnected(this))
            return;

        if (!getApplicationData().checkBanner) {
            getApplicationData().checkBanner = true;
            return;
        }

        try {
            if (this.advConfigs == null) {
                this.advConfigs = getApplicationData().getAdvConfigs();
            }

            if (this.advConfigs == null)
                return;

            Date today = new Date();

            for (AdvConfig adv : advConfigs) {
                // Only HomeOpening configs are considered. The first one inside its date window
                // wins and checkBanner is cleared for the next start.
                if (adv.OpenMode == AdvConfig.enmOpenModes.HomeOpening) {
                    Date startDate = adv.getStartDate();
                    Date endDate = adv.getEndDate();

                    boolean started = startDate == null || today.compareTo(startDate) >= 0;
                    boolean notEnded = endDate == null || today.compareTo(endDate) <= 0;

                    if (!started | !notEnded)
                        continue;

                    showAdv();

                    getApplicationData().checkBanner = false;
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the advert page in HtmlActivity as a full-screen splash. The extras ask for no
     * toolbar, a disabled back button, external links and a close after a timeout. The keys must
     * be spelled as the receiving activity reads them.
     */
    private void showAdv() {
        Intent intent = new Intent(this, HtmlActivity.class);
        intent.putExtra("url", "https://adv-splash.example/");
        intent.putExtra("TOOLBAR_POSITION", "none");
        intent.putExtra("MOSTRA_ACTION_BNAR", false);
        intent.putExtra("DISABLE_BACK", true);
        intent.putExtra("PARAM_OPEN_LINK_EXTERNALLY", true);
        intent.putExtra("CLOSE_AFTER_TIMEOUT", true);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_home);
        // Arming the flag here makes a fresh screen eligible for the home-opening advert. The
        // app-opening check right after may clear it again.
        getApplicationData().checkBanner = true;

        showAdvertisingAppOpening();

        if(getApplicationData().ID_EVENTO() == 356)
            findViewById(R.id.iv_logo_reglom_356).setVisibility(View.VISIBLE);

        // Paired with stopBackgroundWatcher in onDestroy.
        this.getQuavovelContext().startBackgroundWatcher();

        this.beaconManager = null;
        List<Beacon> beacons = this.getApplicationData().getBeacons();
        if (beacons != null && !beacons.isEmpty()) {
            BeaconsManager.BeaconList beaconList = new BeaconsManager.BeaconList();

            for (Beacon beacon : beacons) {
                // Each configured beacon becomes an entry matched by UUID, major, minor and
                // proximity.
                beaconList.add(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity());
            }

            this.beaconManager = new BeaconsManager(this, beaconList);
            // Detections are passed to a handler obtained from the application context, so
            // handling them does not depend on this activity.
            this.beaconManager.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
                @Override
                public void beaconDetected(BeaconsManager.BeaconList beaconList) {
                    BackgroundBeaconDetected.instance(getApplicationContext()).beaconDetected(beaconList);
                }
            });
        } else if (this.beaconManager != null) {
            this.beaconManager.stopService();
        }

        // The grid is built before the account checks below, so it exists even when another screen
        // opens on top of it.
        buildHome();

        // Only for password logins or editable passwords: an expired password opens the
        // change-password screen with the user name and id. Otherwise, an account end date in the
        // past logs the user out. Only when neither applies do debug builds reset the beacon
        // message flags.
        if ((this.getConfigConstants().LOGIN_WITH_PASSWORD || Preferences.instance(this).allowEditPassword()) &&
                this.getApplicationData().USER_SCAD_PWD().before(new Date())) {
            Intent intent = new Intent(this, CambioPasswordActivity.class);
            // CLEAR_TOP keeps just one password-change screen when it is already in the back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("user", getApplicationData().USER());
            intent.putExtra("idUser", getApplicationData().ID_USER());
            this.startActivity(intent);
        } else if (getApplicationData().USER_CESS().before(new Date())){
            OptionsActivity.caseLogout(getQuavovelContext(), true);
        } else {
            // debug purpose
            if(getApplicationData().isDebug()) {
                doReSendMessage();
            }
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        buildHome();
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    /**
     * Click handler that opens the first NEWS item; the panel shows without news too, and then a
     * tap opens nothing.
     */
    public void news(View v){
        if (getApplicationData().NEWS == null || getApplicationData().NEWS.isEmpty())
            return;
        // OggettoActivity receives the news as a one-element object list on the application data.
        // The id 1 used for toObject must match the IdOggetto extra so the item can be found.
        Intent intent = new Intent(this, OggettoActivity.class);
        intent.putExtra("IdOggetto", 1L);
        ArrayList<Map<String,Object>> liste = new ArrayList<>();

        liste.add(getApplicationData().NEWS.get(0).toObject(1L));
        getApplicationData().setOggetti(liste);
        this.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The beacon service is started on every start and stopped only in onDestroy.
        if(this.beaconManager != null)
            this.beaconManager.startService(true);

        showAdvertisingHomeOpening();

        // With no event loaded, the user is sent to choose one, and the method returns before the
        // password, update and download steps. A client id above zero opens that client's event
        // list; any other case opens event selection. NEW_TASK with CLEAR_TASK removes this screen
        // from the task.
        if (this.getApplicationData().evento() == null) {
            if (this.getConfigConstants().EVENT_CODE || this.getConfigConstants().QUAVOVEL_READY) {
                Intent intent = new Intent(this, SceltaEventoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(intent);
            } else if (getApplicationData().ID_CLIENTE() > 0) {
                Intent intent = new Intent(this, EventiActivity.class);
                intent.putExtra("ID_CLIENTE", getApplicationData().ID_CLIENTE());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SceltaEventoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(intent);
            }

            return;
        } else {
            Evento evento = this.getApplicationData().evento();

            String password = evento.getPassword();

            // Only events with a non-empty password ask for one. The answer is handled in
            // onDialogPositiveClick and onDialogNegativeClick.
            if (password != null && !password.isEmpty()) {
                String savedPassword = Preferences.instance(this).eventPassword();

                // The compare ignores case. A missing saved password never matches, so the dialog
                // appears on every start until a correct password is stored, once at a time.
                if (!password.equalsIgnoreCase(savedPassword) && getFragmentManager().findFragmentByTag("Accesso") == null) {
                    InputPasswordDialogFragment inputPasswordDialogFragment = new InputPasswordDialogFragment();
                    inputPasswordDialogFragment.show(getFragmentManager(), "Accesso");
                }
            }
        }

        // Every path below ends in downloadContents, except a process kill or an update alert
        // whose positive button is pressed.
        if (this.getConfigConstants().CHECK_UPDATE) {
            final EventoVersioneAppService versioneAppService = this.getQuavovelContext().getService(EventoVersioneAppService.class);
            versioneAppService.checkForUpdates(new TaskCompleteHandler<EventoVersioneApp>() {
                @Override
                public void success(final EventoVersioneApp result) {
                    if (result != null) {
                        try {
                            final HomeActivity activity = HomeActivity.this;
                            Context context = activity.getApplicationContext();
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            // The update is newer when the server build number is greater than the
                            // installed versionCode. For example, server build 42 against
                            // installed 41 gives true. The flag is saved to preferences either
                            // way.
                            boolean newVersion = result.getBuild() > pInfo.versionCode;

                            Preferences.instance(activity).updateAvailable(newVersion);

                            if (newVersion && showAlertForNewVersion) {
                                final int ok = android.R.string.ok;
                                // For a required update the negative button is labelled as closing
                                // the app, and pressing it kills the process. For an optional
                                // update it cancels and downloads content.
                                final int cancel = result.isRequired()
                                        ? R.string.kill_app
                                        : android.R.string.cancel;

                                new AlertDialog.Builder(HomeActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setCancelable(false)
                                        .setMessage(R.string.vuoi_aggiornare_app)
                                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();

                                                // The process is killed after opening the download
                                                // page, so the app restarts fresh after the update.
                                                versioneAppService.openDownloadPage();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        })
                                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                if (result.isRequired()) {
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                } else {
                                                    activity.downloadContents();
                                                }
                                            }
                                        })
                                        .show();

                                // a required update is asked again on every start until it is answered
                                showAlertForNewVersion = result.isRequired();
                            } else {
                                activity.downloadContents();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            if (result.isRequired())
                                android.os.Process.killProcess(android.os.Process.myPid());
                            else
                                HomeActivity.this.downloadContents();
                        }
                    } else {
                        HomeActivity.this.downloadContents();
                    }
                }
            });
        } else {
            this.downloadContents();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the beacon request, with its permissions now granted and a manager present, starts
        // the beacon service. Every other result goes to the superclass.
        if (this.beaconManager == null || requestCode != BeaconsManager.REQUEST_PERMISSIONS_BEACON || !PermissionsUtils.checkForPermissionsBeacon(this)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        this.beaconManager.startService(true);
    }

    /**
     * Event 79 never downloads, and an offline start does nothing. Otherwise the download and the
     * token refresh run on a new thread, and the grid is rebuilt on the UI thread afterwards. An
     * exception is only printed, and in that case the grid is not rebuilt.
     */
    private void downloadContents() {
        if (getApplicationData().ID_EVENTO() == 79)
            return;

        if (IoUtils.isNetworkConnected(this.getQuavovelContext())) {
            Thread thread = new Thread(() -> {
                try {
                    // The groups are captured before the download so the UI step can tell whether
                    // they changed.
                    String oldabilitazioni = getApplicationData().GROUPS();

                    ContentDownloader.downloadAll(getApplicationContext(), false, true);

                    refreshJwtToken();

                    // aggiornamento UI
                    runOnUiThread(() -> {
                        // An unknown or unchanged group string (compared ignoring case) only needs
                        // the grid rebuilt. Changed groups can expose other menus, so the full
                        // updateUI runs instead.
                        if (oldabilitazioni == null || oldabilitazioni.equalsIgnoreCase(getApplicationData().GROUPS())) {
                            buildHome();
                        } else {
                            //ho cambiato authorization devo ricostruire tutto... xke trovo nuovi menu
                            updateUI();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            thread.start();
        }
    }

    @Override
    public void onDestroy() {
        // A failed disconnect is caught and printed so the watcher and beacon service below are
        // still stopped. super.onDestroy runs last.
        try {
            this.getQuavovelContext().getQuavovelLiveServer().disconnect();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        this.getQuavovelContext().stopBackgroundWatcher();

        if(this.beaconManager != null)
            this.beaconManager.stopService();

        super.onDestroy();
    }

    @Override
    protected String getEventBackgroundUrl() {
        // When an event is loaded, its background image replaces the base one; without an event
        // the base value is used.
        if (getApplicationData().evento() != null) {
            return getApplicationData().evento().getSfondo();
        }

        return super.getEventBackgroundUrl();
    }

    @Override
    public String getHeaderImageUrl() {
        // When an event is loaded, its first header image is used; without an event the base value
        // is used.
        if (getApplicationData().evento() != null) {
            return getApplicationData().evento().getHeader1();
        }

        return super.getHeaderImageUrl();
    }


    //region Implementation of InputPasswordDialogFragment.DialogListener

    @Override
    public boolean onDialogPositiveClick(String password) {
        // The dialog opens only when an event with a password is loaded, so evento() is non-null
        // here. A match, ignoring case, is saved to preferences so the check in onStart passes on
        // later starts. A mismatch shows an alert and returns false.
        boolean accepted = true;

        if (getApplicationData().evento().getPassword().equalsIgnoreCase(password)) {
            Preferences.instance(getBaseContext()).eventPassword(password);
        } else {
            accepted = false;
            Utility.showAlert(this, R.string.invalid_password);
        }

        return accepted;
    }

    @Override
    public void onDialogNegativeClick() {
        // Refusing the password closes the whole app, since the event cannot be used without it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //endregion


    public void doMonitorBeacon(View view) {
        // Click handler that opens the beacon monitor screen.
        Intent intent = new Intent(this, MonitorBeaconActivity.class);
        this.startActivity(intent);
    }

    /**
     * Marks every beacon id in the stored comma-separated list as not yet messaged, so their
     * messages can be sent again. A null list changes nothing. In this screen it runs only from
     * onCreate in debug mode.
     */
    public void doReSendMessage() {
        Preferences preferences = Preferences.instance(this);
        String beacons = preferences.beacons();
        if(beacons != null) {
            for (String beaconId : beacons.split(",")) {
                preferences.beaconMessageSent(beaconId, false);
            }
        }
    }
}
