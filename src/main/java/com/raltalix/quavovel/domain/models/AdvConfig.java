/*
 * Holds an id, an opening mode of AppOpening or HomeOpening, and start and end dates; getters
 * expose only the dates.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

public class AdvConfig {
    public enum enmOpenModes { AppOpening, HomeOpening }

    public long Id;
    public enmOpenModes OpenMode;
    public Date StartDate, EndDate;

    public Date getStartDate() {
        return StartDate;
    }

    public Date getEndDate() {
        return EndDate;
    }
}
