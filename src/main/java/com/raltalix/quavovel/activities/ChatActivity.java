/*
 * Shows a one-to-one chat between the signed-in user and one recipient. onCreate looks up the
 * recipient from the "idUser" extra through EvtUserMinimalService; on success it sets the title
 * and theme and loads the messages, and on a null result or failure it finishes. Loads from
 * ChatMessagesService replace chatMessages, and buildList then wraps that list in a new
 * ChatAdapter. Push broadcasts for received or opened chat messages reload the list, and send()
 * posts text whose returned message addMessage appends. ChatAdapter picks the sent or received
 * half of each row by comparing the sender id with the current user's id.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.ChatMessagesService;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;
import com.raltalix.quavovel.repositories.ChatMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push callbacks arrive through the DeaActivity overrides below; both of them filter on their own
 * action string before reloading.
 */
public class ChatActivity extends DeaActivity {

    /**
     * Compared case-insensitively with the incoming intent action, so only this action triggers a
     * reload on receipt.
     */
    public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.quavovel.action.CHAT_MESSAGE_RECEIVED";
    public static final String ACTION_CHAT_MESSAGE_OPENED = "com.quavovel.action.CHAT_MESSAGE_OPENED";
    /**
     * Lock taken only by refreshChat, around replacing chatMessages and rebuilding the list;
     * loadChats and addMessage do not take it.
     */
    private Object sync = new Object();

    /**
     * Reloads the whole conversation for the current recipient without a wait dialog, unlike
     * loadChats; it reads recipient.getId() directly, so it relies on the recipient having been
     * set.
     */
    private void refreshChat() {
        ChatMessagesService.load(getQuavovelContext(), recipient.getId(), new AsyncCallback<List<ChatMessage>>() {
            @Override
            public void done(List<ChatMessage> result) {
                synchronized (sync) {
                    ChatActivity.this.chatMessages = result;
                    buildList();
                }
            }
        });
    }

    @Override
    protected void onPushMessageReceived(Context context, final Intent intent) {
        // Any other action is ignored, so this method handles only received chat messages.
        if (!intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVED)) {
            return;
        }

        // The extra is checked first, so the default 0 passed to getIntExtra is never used as a
        // notification id.
        if (intent.hasExtra("notificationId")) {
            Utility.deleteNotification(getQuavovelContext(), intent.getIntExtra("notificationId", 0));
        }

        refreshChat();
    }

    @Override
    protected void onPushMessageOpened(Context context, final Intent intent) {
        if (!intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_OPENED)) {
            return;
        }

        refreshChat();
    }

    /**
     * Set in fillChatItems and used by addMessage to hide the keyboard after a send.
     */
    private InputMethodManager iMM;

    private ListView lvChat;
    private EditText etMessage;
    /**
     * The signed-in user, taken from application data; ChatAdapter compares message sender ids
     * against its id.
     */
    private EvtUser sender;
    /**
     * Null until the findById lookup in onCreate succeeds; loadChats returns early while it is
     * null.
     */
    private EvtUserMinimal recipient;

    /**
     * Replaced on each load and appended to by addMessage; buildList hands this same reference to
     * a new adapter.
     */
    private List<ChatMessage> chatMessages;

    private TextAwesome btnSend;
    private TextView tvTitolo;

    private ViewGroup llMain;
    private LinearLayout layoutSend;
    
    /**
     * Reassigned on every loadChats call, and dismissed in that call's callback.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_chat);
        tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
        lvChat = (ListView) findViewById(R.id.lvChat);
        layoutSend = (LinearLayout) findViewById(R.id.layout_send);
        etMessage = (EditText) findViewById(R.id.etMessage);
        llMain = (ViewGroup) findViewById(R.id.llMain);

        // Only when ID_EVENTO() is 548 does the layout keep its own background; otherwise it is
        // forced to white.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() != 548) {
            llMain.setBackground(new ColorDrawable(Color.WHITE));
        }

        // The profile button reads recipient only when clicked, so it opens ViewProfileActivity
        // with the recipient id set by then.
        View v = findViewById(R.id.button_profile);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iCB = new Intent(ChatActivity.this, ViewProfileActivity.class);
                iCB.putExtra("idm", recipient.getId());
                startActivity(iCB);
            }
        });

        // A missing extra gives 0, which is passed to findById unchanged.
        long idUser = getIntent().getLongExtra("idUser", 0);
        // The wait dialog is dismissed on both the success and the failure path.
        final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);

        getQuavovelContext().getService(EvtUserMinimalService.class).findById(idUser, new TaskCompleteHandler<EvtUserMinimal>() {

            @Override
            protected void success(EvtUserMinimal data) {
                progressDialog.dismiss();
                recipient = data;

                // A null recipient closes the activity the same way a failed lookup does.
                if (recipient != null) {
                    fillChatItems();
                    loadChats();
                } else {
                    finish();
                }
            }

            @Override
            protected void failure(Exception e) {
                progressDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only the presence of this extra matters, not its value.
        if (getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
            List<Funzione> funzioniHome = getApplicationData().findFunzioniHome();

            // With exactly one home function, back goes straight to that function; with zero or
            // several it returns to HomeActivity.
            if (funzioniHome.size() == 1) {
                Funzione funzione = funzioniHome.get(0);
                Intent intent;
                Statistica stats;
                TipoOggetto to = null;

                // A function with a single object type opens that type directly; any other count
                // opens the type list for the function.
                if (funzione.getTipiOggetto() != null && funzione.getTipiOggetto().size() == 1) {
                    to = funzione.getTipiOggetto().get(0);
                    intent = createIntentForTO(this, to);
                    Long idOggetto = 0L;

                    // If the first object or its "Id" entry is missing or not a Long, the
                    // exception is swallowed and idOggetto stays 0.
                    try {
                        idOggetto = (Long) to.getOggetti().get(0).get("Id");
                    } catch (Exception e) {
                    }

                    stats = new Statistica(getQuavovelContext(), idOggetto, StatsManager.StatsType.FUNZIONE,
                            0L, StatsManager.StatsType.HOME);
                } else {
                    intent = new Intent(ChatActivity.this, TipoOggettoListaActivity.class);
                    intent.putExtra("IdFunzione", funzione.getId());
                    stats = new Statistica(getQuavovelContext(), funzione.getId(), StatsManager.StatsType.FUNZIONE,
                            0L, StatsManager.StatsType.HOME);
                }

                // In the type-list branch, to is still null when passed here.
                avviaActivity(ChatActivity.this, stats, to, intent);
            } else {
                Intent i = new Intent(ChatActivity.this, HomeActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the current task, so HomeActivity
                // becomes its only activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBarLayout) {
        super.onActionBarBuildComplete(actionBarLayout);

        // Lets the caller hide the action bar menu button; the default is false, so the button
        // stays.
        if (getIntent().getBooleanExtra("HIDE_MENU_BUTTON", false)) {
            actionBarLayout.findViewById(R.id.menu_button).setVisibility(View.GONE);
        }
    }

    /**
     * Must run after recipient is set, because the fallback title reads the recipient's name
     * fields.
     */
    private void fillChatItems() {
        iMM = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        btnSend = (TextAwesome) findViewById(R.id.btnSend);

        this.sender = getQuavovelContext().getApplicationData().USER_FULL();

        // A non-blank CHAT_TITLE extra is shown as is; otherwise a title is built from the
        // recipient's visible profile fields.
        String title = getIntent().getStringExtra("CHAT_TITLE");

        if (title == null || title.trim().isEmpty()) {
            // Fetches the field definitions of the networking profile so that the visibility of
            // each name part can be checked.
            Map<String, Object> query = new HashMap<String, Object>();
            query.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());

            try {
                List<EvtUserProfileField> profileFields = getQuavovelContext().getDbHelper().find(
                        EvtUserProfileField.class, query);
                EvtUserProfileField firstName = null;
                EvtUserProfileField lastName = null;
                EvtUserProfileField userName = null;

                // If several fields share a key, the last one in the list wins.
                for (EvtUserProfileField field : profileFields) {
                    if (field.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString())) {
                        lastName = field;
                    } else if (field.getCustomFieldKey().equalsIgnoreCase(
                            EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString())) {
                        firstName = field;
                    } else if (field.getCustomFieldKey().equalsIgnoreCase(
                            EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString())) {
                        userName = field;
                    }
                }

                // Each name part is used only if its field exists and is visible; for example,
                // first and last name both hidden gives " ", which trims to empty, so the user
                // name is tried next.
                final String firstNameValue = firstName != null && firstName.isVisible() ? recipient.getNome() : "";
                final String lastNameValue = lastName != null && lastName.isVisible() ? recipient.getCognome() : "";
                final String userNameValue = userName != null && userName.isVisible() ? recipient.getUser() : "";

                title = firstNameValue + " " + lastNameValue;

                if (title.trim().isEmpty()) {
                    title = userNameValue;
                }

                // If the user name is also empty or hidden, the title view is hidden instead of
                // showing the bare prefix.
                if (!title.isEmpty()) {
                    title = getString(R.string.chat_with_title) + " " + title;
                    tvTitolo.setText(title);
                    tvTitolo.setTextColor(Color.BLACK);
                } else {
                    tvTitolo.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                tvTitolo.setVisibility(View.GONE);
            }
        } else {
            tvTitolo.setText(title);
        }

        // The send bar, button and input take their colours from ThemeSettings for the current
        // context.
        Drawable layoutSendBackgroundDrawable = ThemeSettings.Chat.getLayoutSendBackgroundDrawable(getQuavovelContext());
        layoutSend.setBackground(layoutSendBackgroundDrawable);
        btnSend.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));

        Drawable editTextBackground = ThemeSettings.Chat.getEditTextBackgroundDrawable(getQuavovelContext());
        etMessage.setBackground(editTextBackground);
        etMessage.setTextColor(ThemeSettings.Chat.textColor());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On a restart this reloads the messages; before the recipient lookup completes, loadChats
        // returns at once.
        loadChats();
    }

    private void loadChats() {
        if(recipient == null) {
            return;
        }
        
        // A new wait dialog is shown on each call, and the callback dismisses it on both done and
        // error.
        progress = Utility.showWaitDialog(this, true);
        
        ChatMessagesService.load(getQuavovelContext(), recipient.getId(), new AsyncCallback<List<ChatMessage>>() {

            @Override
            public void done(List<ChatMessage> result) {
                progress.dismiss();
                chatMessages = result;
                buildList();
            }

            @Override
            public void error(Exception ex) {
                progress.dismiss();
                // a message sent after a failed load still goes to the recipient's list
                chatMessages = ChatMessageRepository.instance(getQuavovelContext(), recipient.getId()).getData();
            }

        });
    }

    /**
     * A new adapter each time means its row cache starts empty, so every row is inflated again.
     */
    private void buildList() {
        final ChatAdapter chatAdapter = new ChatAdapter(ChatActivity.this, sender, chatMessages);
        lvChat.setAdapter(chatAdapter);

        // The empty check avoids selecting index -1; the 500 ms delay gives the list time to lay
        // out before it scrolls to the last message.
        if (!chatMessages.isEmpty()) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    lvChat.setSelection(chatMessages.size() - 1);
                }
            }, 500);
        }
    }

    /**
     * Does the same as the profile button listener, for use as a click handler.
     */
    public void profile(View v) {
        Intent iPV = new Intent(this, ViewProfileActivity.class);
        iPV.putExtra("idm", recipient.getId());
        startActivity(iPV);
    }

    /**
     * The input is cleared before sending. Empty text is never sent, and on error nothing is added
     * to the list and the text goes back into the input.
     */
    public void send(View v) {
        String message = etMessage.getText().toString();
        etMessage.setText("");

        // Only an exactly empty string is skipped, so whitespace-only text is still sent.
        if (!message.isEmpty()) {
            ChatMessagesService.send(getQuavovelContext(), recipient.getId(), message, new AsyncCallback<ChatMessage>() {

                @Override
                public void done(ChatMessage result) {
                    addMessage(result);
                }

                @Override
                public void error(Exception ex) {
                    etMessage.setText(message);
                }
            });
        }
    }

    /**
     * A null result is ignored; otherwise the message is appended, the list is rebuilt and the
     * keyboard is hidden.
     */
    public void addMessage(ChatMessage message) {
        if (message != null) {
            chatMessages.add(message);
            buildList();
            iMM.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
            etMessage.setText("");
            // The scroll index is the repository's data size minus one, not the size of
            // chatMessages.
            lvChat.setSelection(ChatMessageRepository.instance(getQuavovelContext(), recipient.getId()).getData()
                    .size() - 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the sent or the received views of one row, whichever matches the message's sender.
     */
    static class ViewHolder {
        TextView textViewDate;
        TextView textViewMessage;
        LinearLayout layoutChat;
    }

    static class ChatAdapter extends ArrayAdapter<ChatMessage> {
        /**
         * Row holders keyed by list position, filled in getView and never cleared during the
         * adapter's life.
         */
        private SparseArray<ViewHolder> mViews;
        private EvtUser mMe;
        private Quavovel quavovelContext;

        ChatAdapter(Context context, EvtUser me, List<ChatMessage> data) {
            // Resource id 0 is passed because getView inflates its own row layout rather than
            // using ArrayAdapter's default view.
            super(context, 0, data);

            quavovelContext = (Quavovel) context.getApplicationContext();
            mMe = me;
            mViews = new SparseArray<ViewHolder>();
        }

        /**
         * Fills one row half: date label, bubble background, text colour and message text, and
         * then makes that half visible.
         */
        private void setChatItem(final ViewHolder holder, GradientDrawable background, int color, final ChatMessage message) {
            if (message.getCreatedAt() != null) {

                String lastLbl;

                // A message created after Utility.truncDate of now shows only its time; any other
                // shows "date, time" in the device's formats.
                if (Utility.truncDate(new Date()).before(message.getCreatedAt())) {
                    lastLbl = android.text.format.DateFormat.getTimeFormat(getContext()).format(message.getCreatedAt());
                } else {
                    String dLbl = android.text.format.DateFormat.getDateFormat(getContext()).format(
                            message.getCreatedAt());
                    String tLbl = android.text.format.DateFormat.getTimeFormat(getContext()).format(
                            message.getCreatedAt());

                    lastLbl = dLbl + ", " + tLbl;
                }

                holder.textViewDate.setText(lastLbl);

                // The date colour follows the default theme text colour when ID_EVENTO() is 548,
                // and the chat text colour otherwise.
                if (quavovelContext.getApplicationData().ID_EVENTO() == 548) {
                    holder.textViewDate.setTextColor(ThemeSettings.textColorDefault(quavovelContext));
                } else {
                    holder.textViewDate.setTextColor(ThemeSettings.Chat.textColor());
                }
            } else {
                // Without a creation date, the date view is hidden.
                holder.textViewDate.setVisibility(View.GONE);
            }

            holder.textViewMessage.setBackground(background);
            holder.textViewMessage.setTextColor(color);
            holder.textViewMessage.setText(message.getText());
            holder.layoutChat.setVisibility(View.VISIBLE);
        }

        /**
         * Rows are built once per position and cached in mViews, so convertView is never reused. A
         * cached hit returns the row that holds the stored layoutChat, and a miss inflates a new
         * row. buildList() creates a new adapter each time, so every rebuild starts with an empty
         * cache.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = mViews.get(position);

            if (holder != null) {
                return (View) holder.layoutChat.getParent();
            }

            // White text is the default; the themed and 1915 received branches override it.
            int bgColor;
            int textColor = Color.WHITE;

            LayoutInflater mInflater = LayoutInflater.from(getContext());

            View row = mInflater.inflate(R.layout.com_raltalix_chat_row_layout, parent, false);

            GradientDrawable bgShape = new GradientDrawable();
            // Corner radius is 5 density-scaled units.
            bgShape.setCornerRadius(5 * Utility.getDensity((Activity) getContext()));

            final ChatMessage message = getItem(position);

            holder = new ViewHolder();

            // Own messages use the sent views and colours; all others use the received ones.
            if (message.getSenderId() == mMe.getId()) {
                holder.layoutChat = (LinearLayout) row.findViewById(R.id.layout_chat_sent);
                holder.textViewDate = (TextView) row.findViewById(R.id.textview_date_time_sent);
                holder.textViewMessage = (TextView) row.findViewById(R.id.textview_message_sent);

                // Events 548 and 1915 use fixed bubble colours; any other event takes the sent
                // colours from ThemeSettings.Chat.
                if (quavovelContext.getApplicationData().ID_EVENTO() == 548) {
                    bgColor = Color.parseColor("#003399");
                } else if (quavovelContext.getApplicationData().ID_EVENTO() == 1915) {
                    bgColor = Color.parseColor("#b90066");
                } else {
                    bgColor = ThemeSettings.Chat.sentItemsFillColor();
                    textColor = ThemeSettings.Chat.textColor();
                }
            } else {
                holder.layoutChat = (LinearLayout) row.findViewById(R.id.layout_chat_received);
                holder.textViewDate = (TextView) row.findViewById(R.id.textview_date_time_received);
                holder.textViewMessage = (TextView) row.findViewById(R.id.textview_message_received);

                if (quavovelContext.getApplicationData().ID_EVENTO() == 548) {
                    bgColor = Color.parseColor("#ffc000");
                } else if (quavovelContext.getApplicationData().ID_EVENTO() == 1915) {
                    bgColor = Color.parseColor("#bbbcbc");
                    textColor = Color.BLACK;
                } else {
                    bgColor = ThemeSettings.Chat.receivedItemsFillColor();
                    textColor = ThemeSettings.Chat.textColor();
                }

                // Only received messages with no read time are marked, when their row is first
                // built; a rebuild makes a new adapter, so the call repeats while getReadOn()
                // stays null.
                if (message.getReadOn() == null) {
                    quavovelContext.getPushProvider().setChatMessageAsReadAsync(message);
                }
            }

            bgShape.setColor(bgColor);

            setChatItem(holder, bgShape, textColor, message);

            // Caching by position lets later calls for this position return this row without
            // rebinding it.
            mViews.put(position, holder);

            return row;
        }
    }
}
