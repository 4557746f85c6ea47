/*
 * Turns BLE scan results into reports of monitored iBeacons. startService checks permissions and
 * Bluetooth, then starts one scan whose callback passes each record to onFrame. onFrame parses
 * Apple manufacturer data, estimates distance from measured power and RSSI, and hands the listener
 * a new BeaconList of monitored items matching UUID, major, minor and proximity limit. Frames
 * arriving before a listener is set are dropped.
 */
package com.raltalix.quavovel.application.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Scans for iBeacon frames and reports the monitored beacons seen within their proximity.
 */
public class BeaconsManager {
    /**
     * The host activity compares this code in its permission result.
     */
    public static final int REQUEST_PERMISSIONS_BEACON = 2;
    /**
     * Bluetooth company id under which Apple manufacturer data is stored in the scan record.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * Ordered nearest to farthest; the index is the proximity rank compared in onFrame.
     */
    private static final String[] PROXIMITIES = {"IMMEDIATE", "NEAR", "FAR"};

    public interface OnBeaconDetected {
        void beaconDetected(BeaconList beaconList);
    }

    public static class BeaconList extends ArrayList<BeaconList.Item> {
        public static class Item {
            public final String uuid;
            public final int major;
            public final int minor;
            public final String proximity;

            Item(String uuid, int major, int minor, String proximity) {
                this.uuid = uuid;
                this.major = major;
                this.minor = minor;
                this.proximity = proximity;
            }

            /**
             * Example: uuid "AB-CD", major 1, minor 2 gives "ab-cd:1:2", so ids differing only in
             * UUID case are equal.
             */
            public String getId() {
                return uuid.toLowerCase(Locale.ROOT) + ":" + major + ":" + minor;
            }
        }

        public void add(String uuid, int major, int minor, String proximity) {
            add(new Item(uuid, major, minor, proximity));
        }
    }

    private final Context context;
    private final BeaconList monitored;
    private OnBeaconDetected onBeaconDetected;
    private BluetoothLeScanner scanner;

    /**
     * One callback object, because stopScan must receive the same one passed to startScan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFrame(result.getScanRecord(), result.getRssi());
        }
    };

    public BeaconsManager(Context context, BeaconList monitored) {
        this.context = context;
        this.monitored = monitored;
    }

    public void setOnBeaconDetected(OnBeaconDetected onBeaconDetected) {
        this.onBeaconDetected = onBeaconDetected;
    }

    /**
     * Starts scanning; without the permissions it asks for them (request code 2) when allowed and the host is an activity.
     */
    public void startService(boolean askPermissions) {
        if (!PermissionsUtils.checkForPermissionsBeacon(context)) {
            if (askPermissions && context instanceof Activity)
                ActivityCompat.requestPermissions((Activity) context, PermissionsUtils.beaconPermissions(), REQUEST_PERMISSIONS_BEACON);
            // Returns even after asking, so scanning starts only if startService is called again
            // once permissions are granted.
            return;
        }
        if (scanner != null)
            return;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Any missing piece leaves scanner null, so a later call can retry.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null)
            return;
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void stopService() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * An iBeacon frame: Apple data 0x02 0x15, UUID (16 bytes), major, minor, measured power at 1 m.
     */
    void onFrame(ScanRecord record, int rssi) {
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        // 23 bytes are needed: two header bytes, 16 UUID bytes, two major, two minor and one power
        // byte, indices 0 to 22.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15 || onBeaconDetected == null)
            return;

        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format("%02x", data[i]));
            // Dashes after bytes 5, 7, 9 and 11 give the 8-4-4-4-12 UUID grouping in lowercase
            // hex.
            if (i == 5 || i == 7 || i == 9 || i == 11)
                hex.append('-');
        }
        // Big-endian unsigned 16-bit; masking stops sign extension, so bytes 0x01 0x02 give 258.
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        // Power byte is a signed dBm at 1 m; power -59 and RSSI -65 give 10^(6/20) ≈ 2.0, which is
        // rank 1, NEAR.
        double distance = Math.pow(10, (data[22] - rssi) / 20.0);
        int proximity = distance < 0.5 ? 0 : distance < 4 ? 1 : 2;

        BeaconList detected = new BeaconList();
        for (BeaconList.Item item : monitored) {
            if (item.uuid.equalsIgnoreCase(hex.toString()) && item.major == major && item.minor == minor
                    && proximity <= maxProximity(item.proximity))
                detected.add(item.uuid, major, minor, PROXIMITIES[proximity]);
        }
        if (!detected.isEmpty())
            onBeaconDetected.beaconDetected(detected);
    }

    /**
     * An unknown or null name yields the FAR rank, so such a beacon matches at any distance.
     */
    private static int maxProximity(String proximity) {
        for (int i = 0; i < PROXIMITIES.length; i++) {
            if (PROXIMITIES[i].equalsIgnoreCase(proximity))
                return i;
        }
        return PROXIMITIES.length - 1;
    }
}
