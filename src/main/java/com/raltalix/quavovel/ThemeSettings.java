/*
 * Gives the colours and drawables for text, the chat screen and the action bar. Methods that take
 * the app read colour resources on each call. The chat text and bubble colours are fixed in code.
 * Each drawable method returns a new ColorDrawable, so one caller's changes to it do not affect
 * another's.
 */
package com.raltalix.quavovel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * The app's colours: from the resources where a context is given, fixed for the chat bubbles.
 */
public class ThemeSettings {

    public static int textColorDefault(Quavovel app) {
        return ContextCompat.getColor(app, R.color.text_default);
    }

    /**
     * Resource colours fill the send bar and input field, while the text and bubble colours are
     * constants.
     */
    public static class Chat {
        public static Drawable getLayoutSendBackgroundDrawable(Quavovel app) {
            return new ColorDrawable(ContextCompat.getColor(app, R.color.chat_send_fill));
        }

        public static Drawable getEditTextBackgroundDrawable(Quavovel app) {
            return new ColorDrawable(ContextCompat.getColor(app, R.color.chat_edit_fill));
        }

        public static int textColor() {
            return Color.BLACK;
        }

        public static int sentItemsFillColor() {
            return Color.rgb(0xDC, 0xF8, 0xC6);
        }

        public static int receivedItemsFillColor() {
            return Color.rgb(0xEE, 0xEE, 0xEE);
        }
    }

    /**
     * Both action bar colours come from resources, so they follow the app's resource
     * configuration.
     */
    public static class ActionBar {
        public static int textColor(Quavovel app) {
            return ContextCompat.getColor(app, R.color.action_bar_text);
        }

        public static int fillColor(Quavovel app) {
            return ContextCompat.getColor(app, R.color.action_bar_fill);
        }
    }
}
