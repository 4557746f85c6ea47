/*
 * Holds the server's id, title, count and id string of associated objects as public fields.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An agenda item, with the content objects associated to it.
 */
public class Appuntamento {
    public long Id;
    public String Titolo, IdOggettiAssociati;
    public int NumeroOggettiAssociati;
    /**
     * Starts empty and is never replaced; getOggetti returns it directly, so callers fill it in
     * place.
     */
    private final List<Map<String, Object>> oggetti = new ArrayList<>();

    public long getId() {
        return Id;
    }

    public int getNumeroOggettiAssociati() {
        return NumeroOggettiAssociati;
    }

    public String getIdOggettiAssociati() {
        return IdOggettiAssociati;
    }

    public List<Map<String, Object>> getOggetti() {
        return oggetti;
    }
}
