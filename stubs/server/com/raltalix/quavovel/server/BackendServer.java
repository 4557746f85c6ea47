/*
 * One server is kept per JVM: start builds it on the first call, registers PushApi before it
 * listens, and after that returns the same server whatever port is asked. Tests hold the lists
 * that records returns, and reset clears and refills those lists in place instead of replacing
 * them, so such references stay valid across resets.
 */
package com.raltalix.quavovel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app's backend, in memory on stubs/data/<Tipo>.xml: Export.ashx answers the records of the Tipo
 * whose fields equal (ignoring case) every query parameter naming one of them; api/EvtUtenti.ashx signs users in,
 * changes passwords and gives tokens; api/Statistiche.ashx keeps the statistics; files/<name>.zip zips
 * stubs/data/files/<name>. The push API is added by PushApi.
 */
public class BackendServer {
    private static final File DATA = new File("stubs/data");
    private static BackendServer running;
    private final HttpServer http;
    private final Map<String, List<Map<String, String>>> store = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public static synchronized BackendServer start(int port) {
        if (running == null) {
            try {
                running = new BackendServer(HttpServer.create(new InetSocketAddress("localhost", port), 0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            PushApi.register(running);
            running.http.start();
        }
        return running;
    }

    private BackendServer(HttpServer http) {
        this.http = http;
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/Export.ashx", ex -> answer(ex, export(query(ex))));
        http.createContext("/api/EvtUtenti.ashx", ex -> answer(ex, utenti(query(ex), params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))));
        http.createContext("/api/Statistiche.ashx", ex -> {
            records("Statistica").add(query(ex));
            answer(ex, "OK");
        });
        http.createContext("/files/", this::zip);
        reset();
    }

    public HttpServer http() {
        return http;
    }

    public List<Map<String, String>> records(String tipo) {
        return store.computeIfAbsent(tipo, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public int requests(String tipo) {
        return hits.getOrDefault(tipo, 0);
    }

    /**
     * Reloads every record from stubs/data and zeroes the request counts.
     */
    public synchronized void reset() {
        hits.clear();
        store.values().forEach(List::clear);
        try {
            for (File f : DATA.listFiles((d, n) -> n.endsWith(".xml"))) {
                List<Map<String, String>> list = records(f.getName().replace(".xml", ""));
                Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
                for (Node r = root.getFirstChild(); r != null; r = r.getNextSibling()) {
                    if (r.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Map<String, String> rec = new LinkedHashMap<>();
                    for (Node c = r.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c.getNodeType() == Node.ELEMENT_NODE)
                            rec.put(c.getNodeName(), c.getTextContent().trim());
                    }
                    list.add(rec);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String export(Map<String, String> q) {
        String tipo = String.valueOf(q.get("Tipo"));
        hits.merge(tipo, 1, Integer::sum);
        // an event code is looked up among all the events, not only the current one
        if (q.containsKey("Codice"))
            q.remove("IdEvento");
        List<Map<String, String>> res = new ArrayList<>();
        synchronized (this) {
            for (Map<String, String> r : records(tipo)) {
                boolean ok = true;
                for (Map.Entry<String, String> p : q.entrySet()) {
                    String v = field(r, p.getKey());
                    ok &= v == null || v.equalsIgnoreCase(p.getValue());
                }
                if (ok)
                    res.add(r);
            }
        }
        return xml(tipo, res);
    }

    /**
     * The passwords come in the posted form, never in the query.
     */
    private synchronized String utenti(Map<String, String> q, Map<String, String> form) {
        String m = String.valueOf(q.get("m"));
        for (Map<String, String> u : records("EvtUser")) {
            if (m.equals("login") && u.get("User").equalsIgnoreCase(q.get("U")) && u.get("Pass").equals(form.get("P"))
                    && u.get("IdEvento").equals(q.getOrDefault("IdEvento", u.get("IdEvento")))) {
                Map<String, String> r = new LinkedHashMap<>(u);
                r.remove("Pass");
                return xml("EvtUser", List.of(r));
            } else if (m.equals("passwordChange") && u.get("Id").equals(q.get("ID_U"))) {
                if (!u.get("Pass").equals(form.get("OP")))
                    return "KO";
                u.put("Pass", form.get("NP"));
                return "OK";
            } else if (m.equals("token") && u.get("Id").equals(q.get("ID_U"))) {
                return UUID.randomUUID().toString();
            }
        }
        return m.equals("login") ? "<Export/>" : "KO";
    }

    private void zip(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length()).replaceAll("\\.zip$", "");
        File[] files = name.contains("..") ? null : new File(DATA, "files/" + name).listFiles();
        if (files == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        answer(ex, bytes.toByteArray());
    }

    private static String field(Map<String, String> record, String name) {
        for (Map.Entry<String, String> f : record.entrySet()) {
            if (f.getKey().equalsIgnoreCase(name))
                return f.getValue();
        }
        return null;
    }

    private static String xml(String tipo, List<Map<String, String>> records) {
        StringBuilder sb = new StringBuilder("<Export>");
        for (Map<String, String> r : records) {
            sb.append('<').append(tipo).append('>');
            r.forEach((k, v) -> sb.append('<').append(k).append('>')
                    .append(v.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(k).append('>'));
            sb.append("</").append(tipo).append('>');
        }
        return sb.append("</Export>").toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> params(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0)
                q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        answer(ex, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
