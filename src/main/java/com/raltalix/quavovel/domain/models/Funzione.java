/*
 * Holds id, name and image from public fields, plus a final list of TipoOggetto that starts empty
 * and is filled in place through its getter.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A home function, with its object types.
 */
public class Funzione {
    public long Id;
    public String Nome, Immagine;
    private final List<TipoOggetto> tipiOggetto = new ArrayList<>();

    public long getId() {
        return Id;
    }

    public String getNome() {
        return Nome;
    }

    public String getImmagine() {
        return Immagine;
    }

    public List<TipoOggetto> getTipiOggetto() {
        return tipiOggetto;
    }
}
