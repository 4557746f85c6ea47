package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.application.ApplicationData_V2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads, with a file cache in the app's cache dir (one file per url), and archives.
 */
public class IoUtils {

    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cached copy of the url, else downloaded.
     */
    public static byte[] getFile(Quavovel app, String url) throws IOException {
        File file = cacheFile(app, url);
        if (file.exists())
            return Files.readAllBytes(file.toPath());
        return getFileNoCache(app, url);
    }

    /**
     * Always downloads, and refreshes the cached copy.
     */
    public static byte[] getFileNoCache(Quavovel app, String url) throws IOException {
        byte[] data = post(url, null);
        Files.write(cacheFile(app, url).toPath(), data);
        return data;
    }

    /**
     * Downloads url, posting the form (url-encoded name=value pairs) when there is one, so that it
     * stays out of the url; nothing is cached.
     */
    public static byte[] post(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
    }

    public static boolean isUrlInCache(Quavovel app, String url) {
        return cacheFile(app, url).exists();
    }

    /**
     * Extracts the zip at url (relative to the API url when not absolute) under filesDir/id; false when it cannot.
     */
    public static boolean unzipAndSave(Quavovel app, String id, String url) {
        File dir = new File(app.getFilesDir(), id);
        if (!url.startsWith("http"))
            url = ApplicationData_V2.QUAVOVEL_API_URL + url;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(getFile(app, url)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                File out = new File(dir, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static File cacheFile(Quavovel app, String url) {
        return new File(app.getCacheDir(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
