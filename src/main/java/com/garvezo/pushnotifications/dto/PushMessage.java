package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.services.PushService;

import java.util.ArrayList;
import java.util.List;

public class PushMessage {
    private String objectId;

    /**
     * The messages for the user, or for the UDID when the user id is 0. Any failure gives an empty list.
     */
    public static List<PushMessage> getList(PushParams params) {
        try {
            List<PushMessage> list = PushService.instance(params.getApiHost()).getPushMessages(params.getAuthCookie(), params.getEventId(), params.getUserId(), params.getUDID(), params.getLanguage()).execute().body();
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static PushMessage get(PushParams params, long id) throws Exception {
        return PushService.instance(params.getApiHost()).getPushMessage(params.getAuthCookie(), params.getEventId(), id).execute().body();
    }

    public String getObjectId() {
        return objectId;
    }
}
