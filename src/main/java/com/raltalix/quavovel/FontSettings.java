/*
 * Gives the platform default typeface in bold, whatever app is passed.
 */
package com.raltalix.quavovel;

import android.graphics.Typeface;

/**
 * The app's typefaces.
 */
public class FontSettings {

    public static Typeface getFontBold(Quavovel app) {
        return Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    }
}
