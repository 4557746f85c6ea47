/*
 * Event choice by code: the typed code is trimmed and looked up on a worker thread, and the result
 * is handled on the UI thread. A found event is stored, and the task restarts at home; otherwise
 * an alert is shown.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.synchro.ContentDownloader;

/**
 * Event choice by code: the event found becomes the app's event and the home screen starts again.
 */
public class SceltaEventoActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText etCodice = new EditText(this);
        etCodice.setHint(R.string.codice_evento);
        layout.addView(etCodice);
        Button btnEntra = new Button(this);
        btnEntra.setText(android.R.string.ok);
        // Trimmed, so spaces around the typed code are not sent; an empty code is still looked up.
        btnEntra.setOnClickListener(v -> cerca(etCodice.getText().toString().trim()));
        layout.addView(btnEntra);
        setContentView(layout);
    }

    private void cerca(final String codice) {
        new Thread(() -> {
            Evento evento = null;
            try {
                // Any exception is printed and then handled like no event found, so both cases
                // show the same invalid-code alert.
                evento = ContentDownloader.readEvento(this, codice);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into a final local because the lambda below cannot capture evento, which is
            // reassigned.
            final Evento trovato = evento;
            runOnUiThread(() -> {
                if (trovato == null) {
                    Utility.showAlert(this, R.string.codice_evento_non_valido);
                    return;
                }
                getApplicationData().setEvento(trovato);
                Intent intent = new Intent(this, HomeActivity.class);
                // Clearing the task makes home start fresh with the new event, and back does not
                // return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            });
        }, "scelta_evento").start();
    }
}
