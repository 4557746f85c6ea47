/*
 * Holds only the ProfileNames enum, which has one constant.
 */
package com.raltalix.quavovel.domain.models;

public class EvtUserProfile {
    public enum ProfileNames {
        DGV_PROFILE_NETWORKING
    }
}
