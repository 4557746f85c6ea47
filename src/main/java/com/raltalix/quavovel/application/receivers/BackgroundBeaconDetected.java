/*
 * Posts a system notification the first time each beacon in a detected list is seen, then records
 * the beacon's id in Preferences so later detections of it stay silent. Ids come from
 * BeaconsManager as lowercase UUID:major:minor, and the same id keys both the stored flag and the
 * notification slot. One shared instance holds the application context and is reached through the
 * synchronized factory.
 */
package com.raltalix.quavovel.application.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.activities.HomeActivity;
import com.raltalix.quavovel.application.services.BeaconsManager;

/**
 * Tells the user, once per beacon, that a monitored beacon is near.
 */
public class BackgroundBeaconDetected {
    private static final String CHANNEL_ID = "beacons";
    private static BackgroundBeaconDetected instance;
    private final Context context;

    private BackgroundBeaconDetected(Context context) {
        // The application context is kept, not the one passed in, so this long-lived instance
        // never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context builds the instance; contexts passed later are ignored.
     */
    public static synchronized BackgroundBeaconDetected instance(Context context) {
        if (instance == null)
            instance = new BackgroundBeaconDetected(context);
        return instance;
    }

    public void beaconDetected(BeaconsManager.BeaconList beaconList) {
        Preferences preferences = Preferences.instance(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (BeaconsManager.BeaconList.Item beacon : beaconList) {
            String id = beacon.getId();
            if (preferences.beaconMessageSent(id))
                continue;

            Notification.Builder builder;
            // From Android O a channel is required; creating one that already exists with the same
            // values changes nothing, so repeating it per beacon is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent intent = new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id's hash is the notification id, so one beacon always reuses one slot.
            manager.notify(id.hashCode(), builder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.beacon_rilevato))
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build());
            // The flag is written only after notify returns; if notify throws, the beacon is not
            // marked and will be notified again.
            preferences.beaconMessageSent(id, true);
        }
    }
}
