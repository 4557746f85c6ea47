/*
 * Holds a record's numeric Id and its Nome as public fields.
 */
package com.raltalix.quavovel.domain.models;

public class ToMatchingRoom {
    public long Id;
    public String Nome;
}
