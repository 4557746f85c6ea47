/*
 * Holds static helpers shared by the screens: notification removal, dialogs, date truncation,
 * display metrics, a persistent device id, string-to-boolean parsing, image and export URL
 * building, and image decoding. Relative image URLs are resolved against
 * ApplicationData_V2.QUAVOVEL_API_URL. createDrawable fetches the bytes through IoUtils and then
 * decodes them with a sampling factor.
 */
package com.raltalix.quavovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class Utility {

    /**
     * Cancels only the notification with this id.
     */
    public static void deleteNotification(Quavovel app, int notificationId) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public static ProgressDialog showWaitDialog(Activity activity, boolean indeterminate) {
        // The dialog has no title or message, and the caller must dismiss the one returned.
        return ProgressDialog.show(activity, null, null, indeterminate);
    }

    public static void showAlert(Context context, int resId) {
        new AlertDialog.Builder(context).setMessage(resId).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The start of the given day.
     */
    public static Date truncDate(Date date) {
        // Uses the default time zone. For example, 14:35:10.500 on a given day becomes
        // 00:00:00.000 on that same local day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    public static void setTextViewColor(TextView textView, int color) {
        textView.setTextColor(color);
    }

    public static void setTextViewTypeface(TextView textView) {
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * The display size of the activity, or of the device when it is null.
     */
    public static Point getDisplaySize(Activity activity) {
        // A null activity falls back to the system resources.
        DisplayMetrics dm = (activity == null ? Resources.getSystem() : activity.getResources()).getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * A stable id for this device: ANDROID_ID, or a UUID generated once and kept.
     */
    public static String getDeviceId(Quavovel app) {
        // ANDROID_ID is used when present. Otherwise a random UUID is created on first use and
        // stored under "deviceId", so later calls return the same value.
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = Preferences.instance(app).get("deviceId");
            if (id == null) {
                id = UUID.randomUUID().toString();
                Preferences.instance(app).put("deviceId", id);
            }
        }
        return id;
    }

    public static boolean convertToBool(String value) {
        // "true" in any case, "S" or "s", and exactly "1" give true. null and everything else,
        // such as "yes" or "0", give false.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("S") || value.equals("1"));
    }

    public static String drawableUrl(String url) {
        // Any URL starting with "http", including https, is kept as it is. For example, a relative
        // "img/a.png" becomes the API base followed by "img/a.png". url must not be null.
        return url.startsWith("http") ? url : ApplicationData_V2.QUAVOVEL_API_URL + url;
    }

    /**
     * The image scaled down by the given factor.
     */
    public static String drawableUrl(String url, int scale) {
        // The separator depends on whether url already has a query. For example, "a.png" with 2
        // gives "...a.png?scale=2", and "a.png?x=1" gives "...a.png?x=1&scale=2".
        return drawableUrl(url) + (url.contains("?") ? "&" : "?") + "scale=" + scale;
    }

    /**
     * Downloads the image into the file cache and decodes it.
     */
    public static Drawable createDrawable(Quavovel app, String url) throws Exception {
        // A sampling factor of 1 decodes at full size.
        return decode(app, drawableUrl(url), 1);
    }

    public static Drawable createDrawable(Quavovel app, String url, int scale) throws Exception {
        return decode(app, drawableUrl(url, scale), scale);
    }

    private static Drawable decode(Quavovel app, String url, int scale) throws Exception {
        byte[] bytes = IoUtils.getFile(app, url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory downsamples by inSampleSize. For example, 2 gives half the width and
        // height, and a value of 1 or less gives full size.
        options.inSampleSize = scale;
        return new BitmapDrawable(app.getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
    }

    public static String buildExportUrl(Quavovel app, int releaseParserEngine, String tipo, Map<String, String> args) {
        // Only argument values pass through Uri.encode, so tipo, the language and the argument
        // keys must already be URL-safe. Arguments follow the map's iteration order.
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=" + releaseParserEngine
                + "&IdEvento=" + app.getApplicationData().ID_EVENTO() + "&Tipo=" + tipo + "&Lingua=" + app.getApplicationData().LINGUA;
        if (args != null) {
            for (Map.Entry<String, String> arg : args.entrySet()) {
                url += "&" + arg.getKey() + "=" + Uri.encode(arg.getValue());
            }
        }
        return url;
    }
}
