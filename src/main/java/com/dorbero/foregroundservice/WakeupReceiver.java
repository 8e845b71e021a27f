/*
 * Receives a broadcast, delivered by an alarm this class schedules for itself, and revives the
 * app's foreground service and React instance when they have stopped. Two flags from the
 * "SharedConf" preferences drive it: logEnabled starts a log dump, and foregroundState gates the
 * service restart, the React context rebuild and the next alarm. After a service restart it emits
 * "update" on the "ButtonsAction" event to JavaScript when a React context exists. The connection
 * type is logged and picks the notification message.
 */
package com.dorbero.foregroundservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WakeupReceiver extends BroadcastReceiver {
    private static final String TAG = "WakeupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the application class to implement ReactApplication, otherwise a
        // ClassCastException is thrown.
        ReactNativeHost reactNativeHost = ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();

        Boolean isReactActive = false;
        if (reactContext != null) {
            isReactActive = reactContext.hasActiveReactInstance();
        }
        Boolean isServiceRestarted = false;
        // Codes: 0 no network, 1 cellular, 2 Wi-Fi, 3 VPN.
        int connectionType = getConnectionType(context);
        // Both flags default to false when they have never been stored.
        SharedPreferences prefInstance = context.getSharedPreferences("SharedConf", Context.MODE_PRIVATE);
        Boolean isLogEnabled = prefInstance.getBoolean("logEnabled", false);
        Boolean isForegroundEnabled = prefInstance.getBoolean("foregroundState", false);

        Log.d(TAG, "Connection type: " + connectionType
                + ", React instance: " + (isReactActive ? "yes" : "no")
                + ", Foreground state: " + (isForegroundEnabled ? "yes" : "no"));

        if (isLogEnabled) {
            // Dumps without a tag filter; ignored if a dump is already running.
            LogcatHelper.getInstance(context).start();
        }

        if (isForegroundEnabled && !ForegroundService.isServiceRunning()) {
            Log.d(TAG, "Restart Foreground service");
            // Notification settings passed to the service as a bundle under the notif_config
            // extra.
            WritableMap options = Arguments.createMap();
            options.putInt("id", 1);
            options.putString("title", "");
            options.putString("visibility", "public");
            options.putString("importance", "low");
            options.putString("number", "0");
            options.putBoolean("ongoing", false);
            options.putBoolean("alertonce", true);
            // One message when there is no active network (type 0), another for any connected
            // type.
            options.putString("message", connectionType == 0 ? "Отсутствует подключение к интернету" : "Сервис перезапускается");
            Intent intentService = new Intent(context, ForegroundService.class);
            intentService.setAction("com.dorbero.foregroundservice.service_start");
            intentService.putExtra("com.dorbero.foregroundservice.notif_config", Arguments.toBundle(options));
            // From Android 8.0 (API 26), startForegroundService is used to start this service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
            isServiceRestarted = true;
        }

        if (!isReactActive && isForegroundEnabled) {
            Log.d(TAG, "Restart React instance");
            // Builds the context asynchronously, so the lookup below may still find none on this
            // pass.
            reactInstanceManager.createReactContextInBackground();
        }

        if (isServiceRestarted) {
            // Looked up again because the one read at the top may be null or stale.
            ReactContext currentContext = reactInstanceManager.getCurrentReactContext();
            if (currentContext != null) {
                currentContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("ButtonsAction", "update");
            }
        }

        // Each alarm schedules the next one, so clearing foregroundState ends the chain after this
        // run.
        if (isForegroundEnabled) {
            schedule(context);
        }
    }

    private int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int connectionType = 0;
        if (cm != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                // Wi-Fi is checked first, so a network that reports both Wi-Fi and VPN transports
                // counts as 2.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connectionType = 2;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connectionType = 1;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    connectionType = 3;
                }
            }
        }
        return connectionType;
    }

    /**
     * The fixed request code and identical intent yield the same PendingIntent each time, so a new
     * alarm replaces any pending one rather than adding another.
     */
    public static void schedule(final Context context) {
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                11111112,
                new Intent(context, WakeupReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time plus 30 000 ms, waking the device; set may deliver later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, pendingIntent);
    }
}
