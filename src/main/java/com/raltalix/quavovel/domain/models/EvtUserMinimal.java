/*
 * Reduced user bean with only id, first and last name and username, without password, groups or
 * dates; plain getters and setters, no checks.
 */
package com.raltalix.quavovel.domain.models;

public class EvtUserMinimal {
    private long id;
    private String nome;
    private String cognome;
    private String user;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
