package com.raltalix.quavovel.domain.models;

/**
 * An item of the user's agenda: TypeMyAgenda 1 is an agenda appointment, IdObject its id.
 */
public class MyAgendaView {
    public long Id, IdObject;
    public int TypeMyAgenda;

    public int getTypeMyAgenda() {
        return TypeMyAgenda;
    }

    public long getIdObject() {
        return IdObject;
    }
}
