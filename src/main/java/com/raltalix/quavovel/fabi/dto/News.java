/*
 * Holds one news item filled by field name and turns it into a map shaped like an Export record,
 * with the given id as Id.
 */
package com.raltalix.quavovel.fabi.dto;

import java.util.HashMap;
import java.util.Map;

public class News {
    public String Titolo, Sottotitolo, Immagine, Testo;

    public String getTitolo() {
        return Titolo;
    }

    public String getSottotitolo() {
        return Sottotitolo;
    }

    public String getImmagine() {
        return Immagine;
    }

    /**
     * The news as a content object with the given id.
     */
    public Map<String, Object> toObject(long id) {
        // A new map is built on every call. Fields that are null are stored as null entries, so
        // all five keys are always present.
        Map<String, Object> res = new HashMap<>();
        res.put("Id", id);
        res.put("Titolo", Titolo);
        res.put("Sottotitolo", Sottotitolo);
        res.put("Immagine", Immagine);
        res.put("Testo", Testo);
        return res;
    }
}
