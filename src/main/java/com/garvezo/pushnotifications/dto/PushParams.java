/*
 * Holds the per-session settings a push provider sends with each server call: event, user, device
 * id, language, API host and auth cookie, plus a callback that supplies the user's channel list on
 * demand. Every setter except the callback's returns this, so calls can chain.
 */
package com.garvezo.pushnotifications.dto;

import java.util.ArrayList;
import java.util.List;

public class PushParams {
    private long eventId = 0;
    /**
     * Zero means no signed-in user; the provider then keys its requests and counter names by the
     * device id instead.
     */
    private long userId = 0;
    private String udid = "";
    private String language = "";
    private String apiHost = "";
    private String authCookie = "";
    private OnGetUserChannels onGetUserChannels;

    public long getEventId() {
        return eventId;
    }

    public PushParams setEventId(long eventId) {
        this.eventId = eventId;
        return this;
    }

    public long getUserId() {
        return userId;
    }

    public PushParams setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public String getUDID() {
        return udid;
    }

    public PushParams setUDID(String udid) {
        this.udid = udid;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public PushParams setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getApiHost() {
        return apiHost;
    }

    public PushParams setApiHost(String apiHost) {
        this.apiHost = apiHost;

        return this;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public PushParams setAuthCookie(String authCookie) {
        this.authCookie = authCookie;

        return this;
    }

    public void setOnGetUserChannels(OnGetUserChannels onGetUserChannels) {
        this.onGetUserChannels = onGetUserChannels;
    }

    /**
     * Asks the callback afresh on each call, so no list is cached. Without a callback it returns a
     * new empty list, which joins to an empty channel string.
     */
    public List<String> getUserChannels() {
        if (onGetUserChannels != null) {
            return onGetUserChannels.getChannels();
        } else  {
            return new ArrayList<>();
        }
    }

    public interface OnGetUserChannels {
        List<String> getChannels();
    }
}
