/*
 * Base activity that puts each subclass's content in a vertical layout below an inflated action
 * bar, listens for chat broadcasts while started, and sends taps on home functions to the list
 * screen while logging a statistics hit. setContentView builds the bar, then showEventGraphics
 * fills the title, header and background from hooks that subclasses override. The receiver is
 * registered in onStart and unregistered in onStop, so the two push hooks fire only between those
 * calls. App-wide data and config are reached by casting the application context to Quavovel.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.data.socialwall.SocialWallService;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the app's screens: the action bar above the content, the push broadcasts, opening functions.
 */
public class DeaActivity extends Activity {

    /**
     * Root built by setContentView(View): it holds the bar and then the content, and it receives
     * the downloaded event background. It stays null until setContentView runs.
     */
    private LinearLayout rootLayout;
    /**
     * Stays null until setContentView runs; showEventGraphics returns early while it is null, so
     * calling updateUI before then does nothing.
     */
    private ViewGroup actionBarLayout;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in onStart reach this receiver, so any action other than
            // the received one is handled as opened.
            if (ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED.equals(intent.getAction())) {
                onPushMessageReceived(context, intent);
            } else {
                onPushMessageOpened(context, intent);
            }
        }
    };

    /**
     * The data and config accessors below all go through this cast of the application context.
     */
    public Quavovel getQuavovelContext() {
        return (Quavovel) getApplicationContext();
    }

    public ApplicationData_V2 getApplicationData() {
        return getQuavovelContext().getApplicationData();
    }

    public ConfigConstants getConfigConstants() {
        return getQuavovelContext().getConfigConstants();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against a throwaway LinearLayout without attaching only resolves the layout.
        // The view then goes through setContentView(View), which replaces its params and adds the
        // action bar above it.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, new LinearLayout(this), false));
    }

    /**
     * Shows the view below the app's action bar.
     */
    @Override
    public void setContentView(View view) {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Inflated with rootLayout as parent but not attached, so its XML layout params are kept;
        // it is added first, so it sits on top.
        actionBarLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_action_bar, rootLayout, false);
        rootLayout.addView(actionBarLayout);
        // Height 0 with weight 1 makes the content fill whatever height the bar leaves.
        rootLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(rootLayout);

        View back = actionBarLayout.findViewById(R.id.button_back);
        // showBackButton is read only here, so a subclass that returns false hides the button for
        // the life of this content.
        back.setVisibility(showBackButton() ? View.VISIBLE : View.GONE);
        back.setOnClickListener(v -> onBackPressed());
        actionBarLayout.findViewById(R.id.menu_button).setOnClickListener(v -> startActivity(new Intent(this, OptionsActivity.class)));
        actionBarLayout.findViewById(R.id.button_profile).setVisibility(View.GONE);
        showEventGraphics();
        // Called last so overrides see the finished bar; an override that skips super loses the
        // theme fill color.
        onActionBarBuildComplete(actionBarLayout);
    }

    protected void onActionBarBuildComplete(ViewGroup actionBarLayout) {
        actionBarLayout.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getQuavovelContext()));
    }

    protected boolean showBackButton() {
        return true;
    }

    /**
     * Null or empty leaves the root without a downloaded background.
     */
    protected String getEventBackgroundUrl() {
        return null;
    }

    public String getHeaderImageUrl() {
        return null;
    }

    /**
     * Runs the title, header and background steps again, so a subclass can refresh them after its
     * data changes.
     */
    protected void updateUI() {
        showEventGraphics();
    }

    private void showEventGraphics() {
        if (actionBarLayout == null)
            return;

        // An empty or missing configured title falls back to the activity title, e.g. the function
        // name that TipoOggettoListaActivity sets with setTitle before setContentView.
        String title = getConfigConstants().APP_TOPBAR_TITLE;
        ((TextView) actionBarLayout.findViewById(R.id.tv_action_bar_title)).setText(title == null || title.isEmpty() ? getTitle() : title);

        ImageView header = actionBarLayout.findViewById(R.id.iv_header);
        String headerUrl = getHeaderImageUrl();
        header.setVisibility(headerUrl == null || headerUrl.isEmpty() ? View.GONE : View.VISIBLE);
        // The visibility set just above decides whether the image is requested, so a hidden header
        // never starts a load.
        if (header.getVisibility() == View.VISIBLE)
            ImageLoader.getInstance().displayImage(Utility.drawableUrl(headerUrl), header);

        String backgroundUrl = getEventBackgroundUrl();
        if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
            // The background loads asynchronously, and the listener puts the bitmap on rootLayout
            // when it arrives, replacing the earlier background.
            ImageLoader.getInstance().loadImage(Utility.drawableUrl(backgroundUrl), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    rootLayout.setBackground(new BitmapDrawable(getResources(), loadedImage));
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED);
        filter.addAction(ChatActivity.ACTION_CHAT_MESSAGE_OPENED);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver to
        // it; older versions register without that flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Mirrors the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(pushReceiver);
        super.onStop();
    }

    /**
     * Empty hooks, called by the receiver; subclasses override them to react to chat pushes.
     */
    protected void onPushMessageReceived(Context context, Intent intent) {
    }

    protected void onPushMessageOpened(Context context, Intent intent) {
    }

    /**
     * Opens the tapped function (carried in the view's tag) as the back button of a chat opens the only home function.
     */
    public View.OnClickListener getFunzioniClickListener() {
        return v -> {
            Funzione funzione = (Funzione) v.getTag();
            // A missing tag or an id of 0 makes the tap do nothing.
            if (funzione == null || funzione.getId() == 0)
                return;
            // Id 10116 also marks the social wall as read before navigating.
            if (funzione.getId() == 10116)
                new SocialWallService(getQuavovelContext()).markAsRead();

            Intent intent;
            TipoOggetto to = null;
            long idOggetto = funzione.getId();
            // With exactly one object type, the tap opens that type's object list and the
            // statistic carries the type's first object Id. With zero or several types, it opens
            // the function's type list and the statistic carries the function id.
            if (funzione.getTipiOggetto() != null && funzione.getTipiOggetto().size() == 1) {
                to = funzione.getTipiOggetto().get(0);
                intent = createIntentForTO(this, to);
                idOggetto = 0L;
                try {
                    // If the type has no objects or its Id is not a Long, the exception is
                    // swallowed and the id stays 0.
                    idOggetto = (Long) to.getOggetti().get(0).get("Id");
                } catch (Exception e) {
                }
            } else {
                intent = new Intent(this, TipoOggettoListaActivity.class);
                intent.putExtra("IdFunzione", funzione.getId());
            }
            // Recorded as a function opened from home, with the object id chosen above.
            avviaActivity(this, new Statistica(getQuavovelContext(), idOggetto, StatsManager.StatsType.FUNZIONE,
                    0L, StatsManager.StatsType.HOME), to, intent);
        };
    }

    /**
     * The screen for an object type: its list, where a NETWORKING object opens a chat with that user.
     */
    public Intent createIntentForTO(Context context, TipoOggetto to) {
        // Passing the type id makes TipoOggettoListaActivity list this type's objects instead of
        // every type of the function.
        Intent intent = new Intent(context, TipoOggettoListaActivity.class);
        intent.putExtra("IdFunzione", to.getIdFunzione());
        intent.putExtra("IdTipoOggetto", to.getId());
        return intent;
    }

    public void avviaActivity(Context context, final Statistica stats, TipoOggetto to, Intent intent) {
        // The statistics request runs on its own thread, reads only the response code and prints
        // failures. The activity therefore starts at once, without waiting for the request or
        // depending on it.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ApplicationData_V2.BASE_URL
                        + "api/Statistiche.ashx?" + stats.toQuery()).openConnection();
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        context.startActivity(intent);
    }

    /**
     * Asks the backend for a new token for the signed-in user; runs off the main thread.
     */
    public void refreshJwtToken() throws Exception {
        // A user id of 0 or below means no one is signed in, so no request is made and the stored
        // token is unchanged.
        long idUser = getApplicationData().ID_USER();
        if (idUser <= 0)
            return;

        HttpURLConnection connection = (HttpURLConnection) new URL(ApplicationData_V2.BASE_URL
                + "api/EvtUtenti.ashx?m=token&ID_U=" + idUser).openConnection();
        try {
            // Only the first line of a 200 response is read; trimmed, it becomes the token. A
            // blank line or any other status keeps the old token.
            if (connection.getResponseCode() == 200) {
                String token = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                if (token != null && !token.trim().isEmpty())
                    getApplicationData().TOKEN(token.trim());
            }
        } finally {
            // In finally, so the connection is released even when reading throws; the exception
            // still reaches the caller.
            connection.disconnect();
        }
    }
}
