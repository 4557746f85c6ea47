/*
 * Check-in session with id, name and beacon UUIDs kept as one string.
 */
package com.raltalix.quavovel.domain.models;

public class SessioneCheckin {
    public long Id;
    public String Nome, BeaconsUuid;

    public String getBeaconsUuid() {
        return BeaconsUuid;
    }
}
