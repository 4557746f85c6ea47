/*
 * Builds one list from the home functions. With IdTipoOggetto 0 it shows every object type of the
 * matching function; otherwise it shows the objects of that type. Items in voci are either
 * TipoOggetto instances or object maps, and the click handler chooses the next screen by that
 * runtime type.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.TipoOggetto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The object types of the function "IdFunzione", or with "IdTipoOggetto" the objects of that type. A tapped type
 * opens its list; a tapped object opens the object, or for a NETWORKING type the chat with its user (IdEvtUser).
 */
public class TipoOggettoListaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids default to 0 when absent; a function id that matches nothing leaves the list
        // empty and the title unchanged.
        long idFunzione = getIntent().getLongExtra("IdFunzione", 0);
        long idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
        final List<Object> voci = new ArrayList<>();
        TipoOggetto tipo = null;
        for (Funzione funzione : getApplicationData().findFunzioniHome()) {
            if (funzione.getId() != idFunzione)
                continue;
            setTitle(funzione.getNome());
            for (TipoOggetto to : funzione.getTipiOggetto()) {
                // An IdTipoOggetto that is not among the function's types leaves voci empty and
                // tipo null.
                if (idTipoOggetto == 0) {
                    voci.add(to);
                } else if (to.getId() == idTipoOggetto) {
                    tipo = to;
                    voci.addAll(to.getOggetti());
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Object voce : voci)
            adapter.add(voce instanceof TipoOggetto ? ((TipoOggetto) voce).NomeTipoOggetto : String.valueOf(((Map<?, ?>) voce).get("Titolo")));
        ListView lvVoci = new ListView(this);
        lvVoci.setAdapter(adapter);
        // The chat branch applies only to object lists whose type tag is NETWORKING, in any letter
        // case.
        final boolean networking = tipo != null && "NETWORKING".equalsIgnoreCase(tipo.getTag());
        lvVoci.setOnItemClickListener((parent, view, position, id) -> {
            Object voce = voci.get(position);
            Intent intent;
            if (voce instanceof TipoOggetto) {
                intent = createIntentForTO(this, (TipoOggetto) voce);
            } else if (networking && ((Map<?, ?>) voce).get("IdEvtUser") != null) {
                intent = new Intent(this, ChatActivity.class);
                // Parsed from its string form, so a stored Long and a numeric string give the same
                // id, while a non-numeric value throws.
                intent.putExtra("idUser", Long.parseLong(String.valueOf(((Map<?, ?>) voce).get("IdEvtUser"))));
            } else {
                intent = new Intent(this, OggettoActivity.class);
                intent.putExtra("IdOggetto", Long.parseLong(String.valueOf(((Map<?, ?>) voce).get("Id"))));
            }
            startActivity(intent);
        });
        // Set after setTitle, so the action bar shows the function's name when no top bar title is
        // configured.
        setContentView(lvVoci);
    }
}
