/*
 * Bean with plain getters and setters for a build number, a required flag and a download URL.
 * Until set, they read 0, false and null.
 */
package com.raltalix.quavovel.domain.models;

/**
 * The latest published build of the event's app.
 */
public class EventoVersioneApp {
    private int build;
    private boolean required;
    private String urlDownload;

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getUrlDownload() {
        return urlDownload;
    }

    public void setUrlDownload(String urlDownload) {
        this.urlDownload = urlDownload;
    }
}
