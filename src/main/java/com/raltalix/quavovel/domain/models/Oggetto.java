/*
 * Public-field record with an id, an object-type id and a title.
 */
package com.raltalix.quavovel.domain.models;

public class Oggetto {
    public long Id, IdTipoOggetto;
    public String Titolo;
}
