/*
 * Bean for a user account: id, username, password, first and last name, groups as one string,
 * password expiry date and account end date. Each field has a plain getter and setter with no
 * checks, so null strings and dates pass straight through.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

/**
 * The signed-in user, as the login answers it; the password is the one the user gave.
 */
public class EvtUser {
    private long id;
    private String user;
    private String pass;
    private String nome;
    private String cognome;
    /**
     * Groups are one unparsed string; splitting it is left to callers.
     */
    private String gruppi;
    /**
     * Both dates may be null, and nothing here compares them with the current time.
     */
    private Date dataScadenzaPassword;
    private Date dataCessazioneUtente;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getGruppi() {
        return gruppi;
    }

    public void setGruppi(String gruppi) {
        this.gruppi = gruppi;
    }

    public Date getDataScadenzaPassword() {
        return dataScadenzaPassword;
    }

    public void setDataScadenzaPassword(Date dataScadenzaPassword) {
        this.dataScadenzaPassword = dataScadenzaPassword;
    }

    public Date getDataCessazioneUtente() {
        return dataCessazioneUtente;
    }

    public void setDataCessazioneUtente(Date dataCessazioneUtente) {
        this.dataCessazioneUtente = dataCessazioneUtente;
    }
}
