/*
 * Shows one text line per configured beacon with the proximity last reported for it, and redraws
 * the text on each detection callback. The beacons are read from the app data once in onCreate.
 * The manager scans between onStart and onStop, and a granted beacon permission result starts it
 * again.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's beacons, each with the proximity it was last seen at.
 */
public class MonitorBeaconActivity extends DeaActivity {
    /**
     * Fixed set of beacons to watch, filled once in onCreate; show iterates over it, so beacons
     * that were never detected still get a line.
     */
    private final BeaconsManager.BeaconList beaconList = new BeaconsManager.BeaconList();
    /**
     * Last proximity per beacon id; each detection overwrites the value, so a line shows only the
     * latest reading.
     */
    private final Map<String, String> seen = new HashMap<>();
    private BeaconsManager beaconsManager;
    private TextView tvBeacons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvBeacons = new TextView(this);
        setContentView(tvBeacons);

        List<Beacon> beacons = getApplicationData().getBeacons();
        // Without beacons in the app data, the list stays empty and the text is blank.
        if (beacons != null) {
            for (Beacon beacon : beacons)
                beaconList.add(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity());
        }
        beaconsManager = new BeaconsManager(this, beaconList);
        beaconsManager.setOnBeaconDetected(detected -> {
            for (BeaconsManager.BeaconList.Item item : detected)
                seen.put(item.getId(), item.proximity);
            show();
        });
        // First draw before any detection, so every beacon starts with a dash.
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (BeaconsManager.BeaconList.Item item : beaconList) {
            String proximity = seen.get(item.getId());
            // Each line is the beacon id, two spaces, then its proximity, or a dash until it is
            // detected.
            text.append(item.getId()).append("  ").append(proximity == null ? "-" : proximity).append('\n');
        }
        tvBeacons.setText(text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopService in onStop, so scanning runs only between those two calls.
        beaconsManager.startService(true);
    }

    @Override
    protected void onStop() {
        beaconsManager.stopService();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the beacon permission request restarts the scan, and only after the check confirms
        // the permissions are now granted.
        if (requestCode == BeaconsManager.REQUEST_PERMISSIONS_BEACON && PermissionsUtils.checkForPermissionsBeacon(this))
            beaconsManager.startService(false);
    }
}
