/*
 * Downloads the events of the client given by the ID_CLIENTE extra on a worker thread and shows
 * their names in a list. A tap stores that event in the app data and restarts the task at the home
 * screen.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.util.List;

/**
 * The events of the client of the "ID_CLIENTE" extra; the one tapped becomes the app's event.
 */
public class EventiActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView lvEventi = new ListView(this);
        setContentView(lvEventi);
        // A missing extra gives client id 0, which is still passed to the download.
        final long idCliente = getIntent().getLongExtra("ID_CLIENTE", 0);

        new Thread(() -> {
            try {
                final List<Evento> eventi = ContentDownloader.readEventi(idCliente, this);
                // The adapter is filled on the UI thread because views may only be touched there.
                // Names are added in list order, so a tapped position indexes the same event in
                // eventi.
                runOnUiThread(() -> {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
                    for (Evento evento : eventi)
                        adapter.add(evento.Nome);
                    lvEventi.setAdapter(adapter);
                    lvEventi.setOnItemClickListener((parent, view, position, id) -> {
                        getApplicationData().setEvento(eventi.get(position));
                        Intent intent = new Intent(this, HomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops this screen and every earlier
                        // one, so back from home does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    });
                });
            } catch (Exception e) {
                // On failure no adapter is set and the list stays empty.
                e.printStackTrace();
            }
        }, "eventi").start();
    }
}
