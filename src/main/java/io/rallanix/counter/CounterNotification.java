/*
 * Builds the ongoing, low-importance status notification that shows the counter text and, when a
 * launch intent exists, opens the app on tap.
 */
package io.rallanix.counter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class CounterNotification {
    static final int ID = 19371;

    /**
     * Uses the package's own launch intent, which is null when the package has no launcher
     * activity; the other overload then skips the tap action.
     */
    static Notification build(Context context, String text) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return build(context, launch, text);
    }

    static Notification build(Context context, Intent launch, String text) {
        Notification.Builder builder;
        // Channels exist only from API 26 onward. Creating a channel whose id already exists adds
        // no duplicate, so repeating this on every build changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                "rallanix-counter", "Compteur RallaNix", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "rallanix-counter");
        } else {
            builder = new Notification.Builder(context);
        }
        // Ongoing together with setOnlyAlertOnce, so each update replaces the text without
        // sounding again.
        builder.setSmallIcon(R.drawable.counter_status)
            .setContentTitle("RallaNix \u00b7 Compteur du magasin")
            .setContentText(text)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true);
        if (launch != null) {
            // ID doubles as the request code. FLAG_IMMUTABLE is added only on API 23 and later,
            // where it exists.
            builder.setContentIntent(PendingIntent.getActivity(context, ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private CounterNotification() {}
}
