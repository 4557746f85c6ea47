/*
 * Declares the push backend's HTTP endpoints for Retrofit: unread counts, push messages with read
 * and delete, and one-to-one chat. Callers build a client with instance(apiHost), which reuses the
 * app's OkHttp client from ServiceFactory. Dates are parsed in the fixed pattern
 * yyyy-MM-dd'T'HH:mm:ss, which carries no zone. Several endpoints come in pairs on the same path
 * that differ only in whether they send the device's udid or the user's userId, and the caller
 * chooses which one to use.
 */
package com.garvezo.pushnotifications.services;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.google.gson.GsonBuilder;
import com.raltalix.quavovel.application.services.ServiceFactory;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Push backend API under apiHost + "push/api/". The auth cookie travels in the Cookie header. A user id of 0 means
 * no signed-in user: the server then answers for the UDID.
 */
public interface PushService {
    /**
     * A new Retrofit instance is built on every call, and only the OkHttp client is shared.
     * Retrofit rejects a baseUrl that does not end in a slash, so apiHost must end with "/" or
     * building throws IllegalArgumentException.
     */
    static PushService instance(String apiHost) {
        return new Retrofit.Builder()
                .baseUrl(apiHost)
                .client(ServiceFactory.getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()))
                .build()
                .create(PushService.class);
    }

    @GET("push/api/Unread")
    Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("udid") String udid, @Query("language") String language, @Query("channels") String channels);

    /**
     * User overload. A long is never null, so userId is always sent, even when it is 0.
     */
    @GET("push/api/Unread")
    Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("userId") long userId, @Query("language") String language, @Query("channels") String channels);

    /**
     * Sends userId and udid together, and the server picks between them as the interface comment
     * describes.
     */
    @GET("push/api/Messages")
    Call<List<PushMessage>> getPushMessages(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("userId") long userId, @Query("udid") String udid, @Query("language") String language);

    @GET("push/api/Message")
    Call<PushMessage> getPushMessage(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("id") long messageId);

    /**
     * The id here is the message's string objectId, not the numeric id used by getPushMessage.
     */
    @POST("push/api/Message/Read")
    Call<Void> setPushMessageAsRead(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("id") String objectId, @Query("udid") String udid);

    @POST("push/api/Message/Read")
    Call<Void> setPushMessageAsRead(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("id") String objectId, @Query("userId") long userId);

    /**
     * Both delete variants share one path. Here the query parameter id comes before eventId, the
     * reverse of the read endpoints, but Retrofit matches by name, so only Java call sites must
     * keep the order.
     */
    @POST("push/api/Message/Delete")
    Call<Void> setMessageDeletedUtente(@Header("Cookie") String authCookie, @Query("id") String idMessaggio, @Query("eventId") long eventId, @Query("userId") long userId);

    @POST("push/api/Message/Delete")
    Call<Void> setMessageDeletedUDID(@Header("Cookie") String authCookie, @Query("id") String idMessaggio, @Query("eventId") long eventId, @Query("udid") String udid);

    @GET("push/api/Chat")
    Call<List<ChatMessage>> getChatMessages(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("idSender") long idSender, @Query("idRecipient") long idRecipient);

    /**
     * The parameters run recipient then sender, the reverse of getChatMessages. Swapping the
     * arguments at a call site would count the other direction of the chat.
     */
    @GET("push/api/Chat/Pending")
    Call<Integer> getChatMessagesPendingCount(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("idRecipient") long idRecipient, @Query("idSender") long idSender);

    @GET("push/api/Chat/Recent")
    Call<List<RecentChatItem>> getRecentChats(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("userId") long userId);

    @POST("push/api/Chat/Read")
    Call<Void> setChatMessageAsRead(@Header("Cookie") String authCookie, @Query("id") String objectId);

    /**
     * The text is serialized as the JSON body, while the ids travel as query parameters.
     */
    @POST("push/api/Chat/Send")
    Call<ChatMessage> sendChatMessage(@Header("Cookie") String authCookie, @Query("eventId") long eventId, @Query("idSender") long idSender, @Query("idRecipient") long idRecipient, @Body String text);

    /**
     * One per chat partner of the user: the last message and how many of the partner's messages are unread.
     */
    class RecentChatItem {
        public long idUser;
        public String text;
        /**
         * Parsed with the zone-less date pattern set in instance().
         */
        public Date createdAt;
        public int unread;
    }
}
