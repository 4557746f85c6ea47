/*
 * Holds the app's feature switches and tuning values as public mutable fields that other code
 * reads and writes directly. reset(), which the constructor runs, clears every public field by
 * reflection and then applies a few defaults. A newly added field therefore starts at false, 0 or
 * null unless reset() gives it a value. Quavovel creates one instance at startup and adjusts it in
 * customizeEventParameters.
 */
package com.raltalix.quavovel;

import java.util.Date;

/**
 * Event configuration: defaults from reset(), then the event parameters, then the app's overrides.
 */
public class ConfigConstants {
    public boolean QUAVOVEL_READY, EVENTO_SINGOLO, IS_APP_ISTITUZIONALE, EVENT_CODE, CHECK_UPDATE, LOGIN_WITH_PASSWORD;
    public boolean ASK_PWD, CREDITS, ALLOW_EDIT_PROFILE_PICTURE, APP_GENERICA, FACEBOOK, SHARE_PDF, SHOW_WAIT, SHOW_SPLASH;
    public boolean EVENTI_LIST_ASC, ALLOW_NEW_USER, USE_SOCIAL_LOGIN, CAN_USER_LOGIN, USE_QRCODE_LOGIN, NETWORKING, BOOKMARKS;
    public boolean CENTER_HOME_BUTTONS, CAN_SKIP_AUTHENTICATION, PLAY_STORE, USE_YOUTUBE_QUAVOVEL_SERVICE;
    public boolean CAN_DOWNLOAD_ALL_DOCUMENTS, ALLOW_CONTENT_RATING, PROFILE_EDITABLE, SIDE_MENU_SHOW_PROFILE;
    public boolean SIDE_MENU_SHOW_MESSAGE, SIDE_MENU_SHOW_MYAGENDA, SIDE_MENU_SHOW_MYQRCODE, ALLOW_PROFILE_COMPLETION;
    public boolean LEAD_RETRIEVAL, SOCIAL_FILTER_POSTS, USE_PRIVACY_WEB, SHOW_USER_DELETION, TABBED_AGENDA;
    public boolean SIDEMENU_HIDE_HOME_BUTTONS, CAMBIO_PWD, SIDE_MENU_SHOW_NETWORKING, NEW_CHAT;
    public long TORCH_FREQUENCY, POLLING_FREQUENCY, FLASH_ON_TIME, GRUPPO_0_ID, MAX_RATING, SIDEMENU_TABBAR_EXTRAITEM1;
    public String FLASH_TEXT, PRIVACY_TEXT, PRIVACY_PDF_URL, LOGIN_NOTES, QR_GAMIFICATION_URL, UK_DOMAIN_WEBVIEW, USERS_SORTING;
    public String APP_TOPBAR_TITLE;
    public Date BUTTON_ACTIVATION_DATE;

    public ConfigConstants() {
        reset();
    }

    public void reset() {
        // getFields() returns only public fields, including inherited ones, so a private or
        // protected field is not cleared here.
        for (java.lang.reflect.Field f : getClass().getFields()) {
            try {
                // Only boolean, long and reference types are handled. A public int field would
                // receive null and make set throw IllegalArgumentException, which the catch below
                // does not handle.
                f.set(this, f.getType() == boolean.class ? false : f.getType() == long.class ? (Object) 0L : null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // The defaults are applied after the clearing loop, so they override the zero values.
        // POLLING_FREQUENCY is in milliseconds: 60000 means the background watcher runs once a
        // minute.
        CAN_USER_LOGIN = true;
        MAX_RATING = 5;
        GRUPPO_0_ID = 13758;
        POLLING_FREQUENCY = 60000;
        // Set to an empty string rather than null, so readers can use it without a null check.
        APP_TOPBAR_TITLE = "";
    }
}
