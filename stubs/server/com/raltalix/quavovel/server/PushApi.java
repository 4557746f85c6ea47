package com.raltalix.quavovel.server;

import com.google.gson.Gson;
import com.raltalix.quavovel.gateways.PushGateway;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stand-in for the push backend: the push API that PushService names (under /push/api/) and the device registry
 * behind PushGateway (/push/AddDeviceToEvent ...), working on records("PushMessage"), records("ChatMessage") and
 * records("Device"). A push message is for everyone (UserId 0, no Udid), for a user, or for a device (Udid); a
 * request names a user (userId > 0) or else a device (udid), and ReadBy/DeletedBy list who read/deleted it.
 */
class PushApi {
    private static final Gson gson = new Gson();

    static void register(BackendServer server) {
        server.http().createContext("/push/", ex -> {
            try {
                String path = ex.getRequestURI().getPath().substring("/push/".length());
                Map<String, String> q = BackendServer.params(ex.getRequestURI().getRawQuery());
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                PushGateway.AddDeviceModel model = path.startsWith("api/") ? null : gson.fromJson(body, PushGateway.AddDeviceModel.class);
                Object res;
                synchronized (server) {
                    if (model != null && (!keyOk(server, model, ex) || model.sPlayerId == null)) {
                        reply(ex, keyOk(server, model, ex) ? 400 : 401, "");
                        return;
                    }
                    res = model == null ? api(server, path.substring(4), q, body) : device(server, path, q, ex, model);
                }
                reply(ex, res == null ? 404 : 200, res == null ? "" : gson.toJson(res));
            } catch (Exception e) {
                reply(ex, 500, e.toString());
            }
        });
    }

    private static Object api(BackendServer server, String path, Map<String, String> q, String body) {
        List<Map<String, String>> push = server.records("PushMessage");
        List<Map<String, String>> chat = server.records("ChatMessage");
        String ev = q.get("eventId");
        String user = q.getOrDefault("userId", "0");
        String who = "0".equals(user) ? q.getOrDefault("udid", "") : user;
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> m : push) {
            String to = "0".equals(user) ? f(m, "Udid") : f(m, "UserId");
            boolean forAll = "0".equals(f(m, "UserId")) && f(m, "Udid").isEmpty();
            if (f(m, "IdEvento").equals(ev) && (forAll || to.equals(who)) && !has(m, "DeletedBy", who)) {
                mine.add(m);
            }
        }
        switch (path) {
            case "Unread": {
                Map<String, Long> res = new LinkedHashMap<>();
                long pushes = mine.stream().filter(m -> !has(m, "ReadBy", who)).count();
                long chats = chat.stream().filter(m -> f(m, "IdEvento").equals(ev) && f(m, "RecipientId").equals(user) && f(m, "ReadOn").isEmpty()).count();
                res.put("PUSH_" + ev + "_" + who, pushes);
                if (!"0".equals(user)) {
                    res.put("CHAT_" + ev + "_" + who, chats);
                }
                res.put("TOTAL_" + ev + "_" + who, pushes + chats);
                return res;
            }
            case "Messages":
                return json(mine);
            case "Message":
                return json(find(push, "ObjectId", q.get("id"), ev));
            case "Message/Read":
            case "Message/Delete": {
                Map<String, String> m = find(mine, "ObjectId", q.get("id"), ev);
                String field = path.endsWith("Read") ? "ReadBy" : "DeletedBy";
                if (m != null && !has(m, field, who)) {
                    m.put(field, f(m, field).isEmpty() ? who : f(m, field) + "," + who);
                }
                return m == null ? null : true;
            }
            case "Chat": {
                String a = q.get("idSender"), b = q.get("idRecipient");
                return json(chat.stream().filter(m -> f(m, "IdEvento").equals(ev) && (f(m, "SenderId").equals(a) && f(m, "RecipientId").equals(b) || f(m, "SenderId").equals(b) && f(m, "RecipientId").equals(a)))
                        .sorted(Comparator.comparing(m -> f(m, "CreatedAt"))).collect(Collectors.toList()));
            }
            case "Chat/Pending":
                return (int) chat.stream().filter(m -> f(m, "IdEvento").equals(ev) && f(m, "RecipientId").equals(q.get("idRecipient")) && f(m, "SenderId").equals(q.get("idSender")) && f(m, "ReadOn").isEmpty()).count();
            case "Chat/Recent": {
                Map<String, Map<String, Object>> byUser = new HashMap<>();
                chat.stream().filter(m -> f(m, "IdEvento").equals(ev)).sorted(Comparator.comparing(m -> f(m, "CreatedAt"))).forEach(m -> {
                    boolean sent = f(m, "SenderId").equals(user);
                    if (sent || f(m, "RecipientId").equals(user)) {
                        Map<String, Object> item = byUser.computeIfAbsent(sent ? f(m, "RecipientId") : f(m, "SenderId"), k -> new HashMap<>(Map.of("idUser", k, "unread", 0)));
                        item.put("text", f(m, "Text"));
                        item.put("createdAt", f(m, "CreatedAt"));
                        item.put("unread", (int) item.get("unread") + (!sent && f(m, "ReadOn").isEmpty() ? 1 : 0));
                    }
                });
                List<Map<String, Object>> res = new ArrayList<>(byUser.values());
                res.sort(Comparator.comparing(i -> (String) i.get("createdAt"), Comparator.reverseOrder()));
                return res;
            }
            case "Chat/Read": {
                Map<String, String> m = find(chat, "ObjectId", q.get("id"), null);
                if (m != null && f(m, "ReadOn").isEmpty()) {
                    m.put("ReadOn", now());
                }
                return m == null ? null : true;
            }
            case "Chat/Send": {
                Map<String, String> m = new LinkedHashMap<>(Map.of("ObjectId", UUID.randomUUID().toString(), "IdEvento", ev, "SenderId", q.get("idSender"),
                        "RecipientId", q.get("idRecipient"), "Text", gson.fromJson(body, String.class), "CreatedAt", now()));
                chat.add(m);
                return json(m);
            }
            default:
                return null;
        }
    }

    /**
     * The Basic key must be the event's QuavovelAppKey:QuavovelClientKey.
     */
    private static boolean keyOk(BackendServer server, PushGateway.AddDeviceModel model, HttpExchange ex) {
        Map<String, String> evento = find(server.records("Evento"), "Id", String.valueOf(model.nEventId), null);
        return evento != null && ("Basic " + Base64.getEncoder().encodeToString((f(evento, "QuavovelAppKey") + ":" + f(evento, "QuavovelClientKey")).getBytes(StandardCharsets.UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /**
     * The device registry: one Device record per event and player id.
     */
    private static Object device(BackendServer server, String path, Map<String, String> q, HttpExchange ex, PushGateway.AddDeviceModel model) {
        String ev = String.valueOf(model.nEventId);
        List<Map<String, String>> devices = server.records("Device");
        Map<String, String> d = find(devices, "PlayerId", model.sPlayerId, ev);
        if (path.equals("RemoveDeviceFromEvent")) {
            return devices.remove(d);
        }
        if (d == null) {
            d = new HashMap<>(Map.of("IdEvento", ev, "PlayerId", model.sPlayerId, "UserId", "0"));
            devices.add(d);
        }
        d.put("OneSignalAppId", String.valueOf(model.sOneSignalAppId));
        d.put("Language", String.valueOf(model.sLanguage));
        switch (path) {
            case "AddDeviceToEvent":
                return true;
            case "AddDeviceToUser":
                d.put("UserId", ex.getRequestHeaders().getFirst("X-IDEVTUSER"));
                return true;
            case "RemoveDeviceFromUser":
                d.put("UserId", "0");
                return true;
            case "SetChatForUser":
            case "SetSocialNotificationsForUser":
                d.put(path.equals("SetChatForUser") ? "Chat" : "Social", q.get("bNewStatus"));
                return true;
            default:
                return null;
        }
    }

    private static String f(Map<String, String> m, String field) {
        String v = m.get(field);
        return v == null ? "" : v;
    }

    private static boolean has(Map<String, String> m, String field, String who) {
        return Arrays.asList(f(m, field).split(",")).contains(who);
    }

    private static Map<String, String> find(List<Map<String, String>> list, String field, String value, String ev) {
        for (Map<String, String> m : list) {
            if (f(m, field).equals(value) && (ev == null || f(m, "IdEvento").equals(ev))) {
                return m;
            }
        }
        return null;
    }

    /**
     * A record as the DTOs read it: fields in lower camel case, empty ones left out.
     */
    private static Object json(Object records) {
        if (records instanceof List) {
            List<Object> res = new ArrayList<>();
            for (Object m : (List<?>) records) {
                res.add(json(m));
            }
            return res;
        }
        if (records == null) {
            return null;
        }
        Map<String, String> res = new LinkedHashMap<>();
        ((Map<String, String>) records).forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                res.put(Character.toLowerCase(k.charAt(0)) + k.substring(1), v);
            }
        });
        return res;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static void reply(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
