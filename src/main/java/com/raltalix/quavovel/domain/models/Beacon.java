/*
 * Record with UUID, major, minor, proximity and name; getters expose UUID, major, minor and
 * proximity only.
 */
package com.raltalix.quavovel.domain.models;

public class Beacon {
    public long Id;
    public String Uuid, Proximity, Nome;
    public int Major, Minor;

    public String getUuid() {
        return Uuid;
    }

    public int getMajor() {
        return Major;
    }

    public int getMinor() {
        return Minor;
    }

    public String getProximity() {
        return Proximity;
    }
}
