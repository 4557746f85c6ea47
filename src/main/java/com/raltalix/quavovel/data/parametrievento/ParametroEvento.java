/*
 * Key and value pair, both public and possibly null, with getters.
 */
package com.raltalix.quavovel.data.parametrievento;

public class ParametroEvento {
    public String Key, Value;

    public String getKey() {
        return Key;
    }

    public String getValue() {
        return Value;
    }
}
