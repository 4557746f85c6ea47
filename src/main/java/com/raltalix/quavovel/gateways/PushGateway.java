/*
 * Registers or unregisters this device with a push notification service, and turns chat and social
 * notifications on or off for the current user. Each public method fills an AddDeviceModel from
 * the current event, user, language and stored push device id. It then builds a Basic
 * authorization header from the event's two keys and sends a blocking POST to a relative path
 * named after the operation. The parsed response body is returned. The OkHttp client is cached in
 * a static field, but a new Gson and Retrofit instance are built on every call.
 */
package com.raltalix.quavovel.gateways;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.Evento;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class PushGateway {
    /**
     * The caller supplies the path, so each method serves several endpoints. sendForUser and send
     * also put the user id in an X-IDEVTUSER header, and send adds bNewStatus as a query
     * parameter.
     */
    interface ApiRequest {
        @POST("{path}")
        Call<Object> sendForEvent(@Header("Authorization") String sBasicKey, @Path("path") String path, @Body AddDeviceModel body);

        @POST("{path}")
        Call<Object> sendForUser(@Header("Authorization") String sBasicKey, @Header("X-IDEVTUSER") long idevtuser, @Path("path") String path, @Body AddDeviceModel body);

        @POST("{path}")
        Call<Object> send(@Header("Authorization") String sBasicKey, @Header("X-IDEVTUSER") long idevtuser, @Path("path") String path, @Query("bNewStatus") boolean bNewStatus, @Body AddDeviceModel body);

    }

    /**
     * Gson serializes these fields under their declared names, so renaming a field changes the
     * JSON sent to the server.
     */
    public static class AddDeviceModel {
        public long nEventId;
        public long nUserId;
        public String sOneSignalAppId;
        public String sLanguage;
        public String sPlayerId;
    }

    private static ApiRequest apiClient;
    private static OkHttpClient httpClient;

    /**
     * Fetched from ServiceFactory on first use and reused afterwards.
     */
    private static OkHttpClient http() {
        if (httpClient == null) {
            httpClient = ServiceFactory.getHttpClient();
        }
        return httpClient;
    }

    /**
     * Only the OkHttp client is shared between calls. Retrofit requires the base URL to end with a
     * slash so that the relative paths resolve under it.
     */
    private static ApiRequest api() {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson()))
                .baseUrl(ApplicationData_V2.PUSH_SERVICE_URL)
                .client(http())
                .build();

        return retrofit.create(ApiRequest.class);
    }

    private final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static Gson gson;

    /**
     * Dates use this pattern with no time zone. The request model has no date fields, so it only
     * affects other values.
     */
    private static Gson gson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat(DATE_FORMAT);
        return builder.create();
    }

    /**
     * The event returned by evento() must be non-null, or getId throws a NullPointerException.
     */
    private static AddDeviceModel getAddDeviceModel(Quavovel app) {
        Evento evento = app.getApplicationData().evento();

        AddDeviceModel model = new AddDeviceModel();
        model.nEventId = evento.getId();
        model.nUserId = app.getApplicationData().ID_USER();
        model.sLanguage = app.getApplicationData().LINGUA;
        model.sOneSignalAppId = evento.getOneSignalAppKey();
        model.sPlayerId = Preferences.instance(app).pushClientDeviceId();
        return model;
    }

    public static Object addDeviceToEvent(Quavovel app) throws Exception {
        AddDeviceModel model = getAddDeviceModel(app);
        String basicKey = getBasicAuthKey(app.getApplicationData().evento());

        // execute() blocks the calling thread. Network failures throw, but a non-2xx status does
        // not; in that case body() returns null.
        Response<Object> response = api().sendForEvent(basicKey, "AddDeviceToEvent", model).execute();
        return response.body();
    }

    public static Object removeDeviceFromEvent(Quavovel app) throws Exception {
        AddDeviceModel model = getAddDeviceModel(app);
        String basicKey = getBasicAuthKey(app.getApplicationData().evento());

        Response<Object> response = api().sendForEvent(basicKey, "RemoveDeviceFromEvent", model).execute();
        return response.body();
    }

    public static Object addDeviceToUser(Quavovel app) throws Exception {
        AddDeviceModel model = getAddDeviceModel(app);
        String basicKey = getBasicAuthKey(app.getApplicationData().evento());

        // The user id is sent twice, in the header and in the JSON body.
        Response<Object> response = api().sendForUser(basicKey, model.nUserId, "AddDeviceToUser", model).execute();
        return response.body();
    }

    public static Object removeDeviceFromUser(Quavovel app) throws Exception {
        AddDeviceModel model = getAddDeviceModel(app);
        String basicKey = getBasicAuthKey(app.getApplicationData().evento());

        Response<Object> response = api().sendForUser(basicKey, model.nUserId, "RemoveDeviceFromUser", model).execute();
        return response.body();
    }

    public static Object setChatForUser(Quavovel app, boolean bStatus) throws Exception {
        AddDeviceModel model = getAddDeviceModel(app);
        String basicKey = getBasicAuthKey(app.getApplicationData().evento());

        // bStatus becomes a query parameter, for example bNewStatus=false to turn chat off.
        Response<Object> response = api().send(basicKey, model.nUserId, "SetChatForUser", bStatus, model).execute();
        return response.body();
    }

    public static Object setSocialNotificationsForUser(Quavovel app, boolean bStatus) throws Exception {
        AddDeviceModel model = getAddDeviceModel(app);
        String basicKey = getBasicAuthKey(app.getApplicationData().evento());

        Response<Object> response = api().send(basicKey, model.nUserId, "SetSocialNotificationsForUser", bStatus, model).execute();
        return response.body();
    }


    public static String getBasicAuthKey(Evento evento){
        // For example, keys "a" and "b" give "a:b", which encodes to "Basic YTpi". NO_WRAP keeps
        // line breaks out of the header value.
        String authStrPlain = evento.QuavovelAppKey + ":" + evento.QuavovelClientKey;
        return "Basic " + Base64.encodeToString(authStrPlain.getBytes(), Base64.NO_WRAP);
    }
}
