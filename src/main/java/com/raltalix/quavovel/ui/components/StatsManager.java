package com.raltalix.quavovel.ui.components;

/**
 * Kinds of content a usage statistic refers to.
 */
public class StatsManager {
    public enum StatsType {
        FUNZIONE, HOME
    }
}
