/*
 * Turns a start intent that carries a notification config Bundle into a foreground notification,
 * and keeps a static flag saying whether the service is running. onStartCommand reads the config
 * only when the action matches. buildNotification creates the channel on API 26 and later, and
 * maps string fields through getImportance and getVisibility. onDestroy clears the flag. The flag
 * is static, so isServiceRunning reflects the last start or destroy of any instance in the
 * process.
 */
package com.dorbero.foregroundservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Started with the service_start action, shows the notification that notif_config describes and
 * runs in the foreground until it is destroyed.
 */
public class ForegroundService extends Service {
    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Set only after startForeground returns and cleared in onDestroy; it is not persisted, so a
     * new process starts with false.
     */
    private static boolean running = false;

    public static boolean isServiceRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action leaves the service started but not in the foreground,
        // and leaves running unchanged.
        if (intent != null && "com.dorbero.foregroundservice.service_start".equals(intent.getAction())) {
            // The intent must carry this extra, because config is used without a null check on the
            // next line.
            Bundle config = intent.getBundleExtra("com.dorbero.foregroundservice.notif_config");
            // Numbers come from JS, so the id arrives as a double.
            startForeground((int) config.getDouble("id"), buildNotification(config));
            running = true;
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // restart needs a new start intent.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(Bundle config) {
        Notification.Builder builder;
        // Channels exist only from API 26 (O); older builders take no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Foreground service",
                    getImportance(config.getString("importance")));
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The number field is a string that Integer.parseInt converts, with "0" used when the key
        // is absent, so a non-numeric value throws. A missing ongoing or alertonce key reads as
        // false.
        return builder.setContentTitle(config.getString("title"))
                .setContentText(config.getString("message"))
                .setSmallIcon(getApplicationInfo().icon)
                .setVisibility(getVisibility(config.getString("visibility")))
                .setNumber(Integer.parseInt(config.getString("number", "0")))
                .setOngoing(config.getBoolean("ongoing"))
                .setOnlyAlertOnce(config.getBoolean("alertonce"))
                .build();
    }

    private static int getImportance(String importance) {
        // String.valueOf turns a null importance into "null", so null falls to the default branch
        // instead of throwing in the switch. For example, "low" gives IMPORTANCE_LOW and "medium"
        // gives IMPORTANCE_DEFAULT.
        return switch (String.valueOf(importance)) {
            case "none" -> NotificationManager.IMPORTANCE_NONE;
            case "min" -> NotificationManager.IMPORTANCE_MIN;
            case "low" -> NotificationManager.IMPORTANCE_LOW;
            case "high" -> NotificationManager.IMPORTANCE_HIGH;
            case "max" -> NotificationManager.IMPORTANCE_MAX;
            default -> NotificationManager.IMPORTANCE_DEFAULT;
        };
    }

    private static int getVisibility(String visibility) {
        // Nulls are handled the same way here: anything but "public" or "secret", null included,
        // gives VISIBILITY_PRIVATE.
        return switch (String.valueOf(visibility)) {
            case "public" -> Notification.VISIBILITY_PUBLIC;
            case "secret" -> Notification.VISIBILITY_SECRET;
            default -> Notification.VISIBILITY_PRIVATE;
        };
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so the flag already reads false while destruction runs.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses every bind.
        return null;
    }
}
