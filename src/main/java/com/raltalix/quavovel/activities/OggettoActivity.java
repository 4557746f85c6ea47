/*
 * Builds a vertical page for one object looked up by id in the app data: its image if it has one,
 * then its title, subtitle and text rendered as HTML. Missing fields are left out.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.quavovel.Utility;

import java.util.Map;

/**
 * The object of the "IdOggetto" extra: image, title, subtitle and text.
 */
public class OggettoActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Map<String, Object> oggetto = getApplicationData().findOggetto(getIntent().getLongExtra("IdOggetto", 0));
        // An unknown id, or a missing extra that gives 0 with no object of that id, closes the
        // screen before any content is set.
        if (oggetto == null) {
            finish();
            return;
        }
        if (oggetto.get("Immagine") != null) {
            ImageView ivImmagine = new ImageView(this);
            // String.valueOf turns whatever value is stored into the string passed to
            // Utility.drawableUrl.
            ImageLoader.getInstance().displayImage(Utility.drawableUrl(String.valueOf(oggetto.get("Immagine"))), ivImmagine);
            layout.addView(ivImmagine);
        }
        // This fixed order keeps title above subtitle above text, whatever order the map holds
        // them in.
        for (String campo : new String[]{"Titolo", "Sottotitolo", "Testo"}) {
            if (oggetto.get(campo) != null) {
                TextView tv = new TextView(this);
                tv.setText(Html.fromHtml(String.valueOf(oggetto.get(campo))));
                layout.addView(tv);
            }
        }
        // Set last, so the base class wraps the finished layout under the action bar.
        setContentView(layout);
    }
}
