/*
 * Event record with public fields for ids, code, name, languages, access password, private flag,
 * several app keys, and image references for splash screen, headers and backgrounds. Getters cover
 * only some fields; the rest, such as the code, name and app keys, are read directly from the
 * fields.
 */
package com.raltalix.quavovel.domain.models;

public class Evento {
    public long Id, IdCliente;
    public String Codice, Nome, Languages, Password, OneSignalAppKey, QuavovelAppKey, QuavovelClientKey;
    public String Splashscreen, Header1, HeaderInterne, Sfondo, SfondoInterne;
    public boolean EventoPrivato;

    public long getId() {
        return Id;
    }

    public long getIdCliente() {
        return IdCliente;
    }

    public String getLanguages() {
        return Languages;
    }

    public String getPassword() {
        return Password;
    }

    public String getOneSignalAppKey() {
        return OneSignalAppKey;
    }

    public String getSplashscreen() {
        return Splashscreen;
    }

    public String getHeader1() {
        return Header1;
    }

    public String getHeaderInterne() {
        return HeaderInterne;
    }

    public String getSfondo() {
        return Sfondo;
    }

    public String getSfondoInterne() {
        return SfondoInterne;
    }

    public boolean isEventoPrivato() {
        return EventoPrivato;
    }
}
