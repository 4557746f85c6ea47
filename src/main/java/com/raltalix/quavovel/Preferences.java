/*
 * Wraps one private SharedPreferences file with typed getters and setters, where each pair shares
 * a key. Writes use apply(): later reads in this process see them at once, and the disk write
 * happens asynchronously. instance() builds a new wrapper on each call, but every wrapper reads
 * the same underlying file.
 */
package com.raltalix.quavovel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and state, kept across restarts.
 */
public class Preferences {
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // The application context is used so that a wrapper made from an activity does not keep
        // that activity alive.
        prefs = context.getApplicationContext().getSharedPreferences("quavovel", Context.MODE_PRIVATE);
    }

    public static Preferences instance(Context context) {
        return new Preferences(context);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String pushClientDeviceId() {
        return get("pushClientDeviceId");
    }

    public void pushClientDeviceId(String id) {
        put("pushClientDeviceId", id);
    }

    public String moduleToBadge() {
        // Returns an empty string, not null, when unset. The push receiver relies on this to
        // decide whether to join ids with a comma.
        return prefs.getString("moduleToBadge", "");
    }

    public int moduleToBadgeCount() {
        return prefs.getInt("moduleToBadgeCount", 0);
    }

    public long moduleToBadgeUser() {
        return prefs.getLong("moduleToBadgeUser", 0);
    }

    /**
     * All three badge values go in one edit, so they are committed together.
     */
    public void moduleToBadge(String ids, int count, long user) {
        prefs.edit().putString("moduleToBadge", ids).putInt("moduleToBadgeCount", count).putLong("moduleToBadgeUser", user).apply();
    }

    public boolean allowEditPassword() {
        return prefs.getBoolean("allowEditPassword", false);
    }

    public void allowEditPassword(boolean allow) {
        prefs.edit().putBoolean("allowEditPassword", allow).apply();
    }

    public String eventPassword() {
        return get("eventPassword");
    }

    public void eventPassword(String password) {
        put("eventPassword", password);
    }

    public boolean updateAvailable() {
        return prefs.getBoolean("updateAvailable", false);
    }

    public void updateAvailable(boolean available) {
        prefs.edit().putBoolean("updateAvailable", available).apply();
    }

    /**
     * Comma-separated ids of the beacons seen, or null before the first.
     */
    public String beacons() {
        // Built up only by beaconMessageSent, which appends ids as they are marked sent.
        return get("beacons");
    }

    public boolean beaconMessageSent(String beaconId) {
        return prefs.getBoolean("beaconMessageSent_" + beaconId, false);
    }

    public void beaconMessageSent(String beaconId, boolean sent) {
        String beacons = beacons();
        // Wrapping both the list and the id in commas makes the match exact. With beacons "12,3",
        // the id "2" becomes ",2,", which is not found in ",12,3,", so "2" is appended. Marking an
        // id as not sent leaves it in the list.
        if (sent && (beacons == null || !("," + beacons + ",").contains("," + beaconId + ","))) {
            put("beacons", beacons == null ? beaconId : beacons + "," + beaconId);
        }
        // The per-beacon flag is written in a second edit, after the list update.
        prefs.edit().putBoolean("beaconMessageSent_" + beaconId, sent).apply();
    }

    public String cacheDate(String sezione) {
        return get("cacheDate_" + sezione);
    }

    public void cacheDate(String sezione, String date) {
        put("cacheDate_" + sezione, date);
    }

    public int appVersion() {
        return prefs.getInt("appVersion", 0);
    }

    public void appVersion(int version) {
        prefs.edit().putInt("appVersion", version).apply();
    }
}
