/*
 * Posts a notification whose tap reopens the app's launcher activity. The launcher class is found
 * through the package manager; a missing icon or title falls back to the app's own icon and label.
 * The tag is used both as the PendingIntent request code and as the notification id, so a later
 * call with the same tag replaces the earlier notification.
 */
package com.weltadex.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Posts a notification that opens the app's launcher activity
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    public static void notify(Context context, String productCode, String body, String title,
                              int iconResId, int tag) throws ClassNotFoundException {
        Log.d(TAG, "notify: product:" + productCode + ", title:" + title + ", body:" + body + ", tag:" + tag);

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Throws rather than post a notification that opens nothing when the package has no
        // launcher entry.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            throw new ClassNotFoundException("No launcher activity in " + context.getPackageName());
        }
        // Class.forName can also throw ClassNotFoundException if the named launcher class can't be
        // loaded.
        Class<?> launcherClass = Class.forName(launchIntent.getComponent().getClassName());

        Intent intent = new Intent(context, launcherClass);
        // CLEAR_TOP finishes any activities above an existing launcher instance, so the tap
        // returns to it instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 0 means the app's own icon.
        int icon = iconResId != 0 ? iconResId : context.getApplicationInfo().icon;
        // Falls back to the platform's default icon when the app declares none.
        if (icon == 0) {
            icon = android.R.drawable.sym_def_app_icon;
        }
        // A null title becomes the app's label; a null body is passed through unchanged.
        if (title == null) {
            title = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText(body));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(tag, builder.build());
    }
}
