/*
 * Object type of a function, with ids, description, names, base type, tag and a list of object
 * maps. Unlike the other models' lists, this one can be replaced through setOggetti, which stores
 * the caller's reference, so the list may be shared or become null.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An object type of a function; Descrizione is "Name@BaseType" for the event's groups.
 */
public class TipoOggetto {
    public long Id, IdFunzione, IdTipoOggetto;
    public String Descrizione, NomeTipoOggetto, TipoBaseTipoOggetto, Tag;
    private List<Map<String, Object>> oggetti = new ArrayList<>();

    public long getId() {
        return Id;
    }

    public long getIdFunzione() {
        return IdFunzione;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public String getTag() {
        return Tag;
    }

    public String getTipoBaseTipoOggetto() {
        return TipoBaseTipoOggetto;
    }

    public void setTipoBaseTipoOggetto(String tipoBaseTipoOggetto) {
        TipoBaseTipoOggetto = tipoBaseTipoOggetto;
    }

    public void setNomeTipoOggetto(String nomeTipoOggetto) {
        NomeTipoOggetto = nomeTipoOggetto;
    }

    /**
     * IdTipoOggetto is set apart from Id and IdFunzione, which only have getters.
     */
    public void setIdTipoOggetto(long idTipoOggetto) {
        IdTipoOggetto = idTipoOggetto;
    }

    public List<Map<String, Object>> getOggetti() {
        return oggetti;
    }

    public void setOggetti(List<Map<String, Object>> oggetti) {
        this.oggetti = oggetti;
    }
}
