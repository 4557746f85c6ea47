/*
 * ORMLite row saying whether a custom field key is visible in a named profile; DbHelper creates
 * its table.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * No table name is given, so ORMLite derives one from the class name.
 */
@DatabaseTable
public class EvtUserProfileField {
    public enum FieldKeys {
        DGV_PROFILEFIELD_LASTNAME, DGV_PROFILEFIELD_FIRSTNAME, DGV_PROFILEFIELD_USERNAME
    }

    /**
     * The database assigns the id on insert; there is no getter or setter for it.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String evtUserProfileName;
    @DatabaseField
    private String customFieldKey;
    @DatabaseField
    private boolean visible;

    public String getEvtUserProfileName() {
        return evtUserProfileName;
    }

    public void setEvtUserProfileName(String evtUserProfileName) {
        this.evtUserProfileName = evtUserProfileName;
    }

    public String getCustomFieldKey() {
        return customFieldKey;
    }

    public void setCustomFieldKey(String customFieldKey) {
        this.customFieldKey = customFieldKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
