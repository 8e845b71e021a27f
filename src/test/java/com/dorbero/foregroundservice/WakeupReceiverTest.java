/*
 * Drives WakeupReceiver through Robolectric. The app built from the manifest arms one alarm, and
 * fireWakeup plays the OS by firing it and draining the main looper. Each test then checks which
 * service start, React context, log lines and next alarm resulted. setForegroundState writes the
 * SharedConf flag the receiver reads, and without it nothing starts and no alarm is rearmed. The
 * last test passes the receiver's intent to ForegroundService to check the notification config end
 * to end.
 */
package com.dorbero.foregroundservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.lornevia.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class WakeupReceiverTest {
    /**
     * Robolectric builds this from the manifest as a MainApplication whose onCreate has already
     * called WakeupReceiver.schedule.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * The host holds one instance, so a context created during a wakeup is the one later checks
     * read.
     */
    private final ReactInstanceManager react =
            ((MainApplication) app).getReactNativeHost().getReactInstanceManager();

    private void setForegroundState() {
        // commit writes the flag synchronously, before the alarm fires.
        app.getSharedPreferences("SharedConf", Context.MODE_PRIVATE).edit().putBoolean("foregroundState", true).commit();
    }

    /** Fires the pending wakeup alarm as the OS would; returns the service intent it started. */
    private Intent fireWakeup() {
        // Idling the main looper runs work the receiver posted, such as creating the React
        // context, before the started-service queue is read.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    private static Bundle config(Intent intent) {
        return intent.getBundleExtra("com.dorbero.foregroundservice.notif_config");
    }

    @Test
    public void appFromManifestArmsOneWakeupThatScheduleReplaces() {
        assertTrue(app instanceof MainApplication);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        WakeupReceiver.schedule(app);
        // Scheduling again replaces the pending alarm instead of adding one, so the count stays at
        // one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm is due 30 s from now, within a 1 s tolerance.
        assertEquals(System.currentTimeMillis() + 30000, alarm.triggerAtTime, 1000);
        assertEquals(WakeupReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void wakeupWithoutNetworkRestartsServiceAndReactAndRearms() {
        setForegroundState();
        // With no active network, the receiver still starts the service, using the no-connection
        // message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent started = fireWakeup();
        assertEquals("com.dorbero.foregroundservice.service_start", started.getAction());
        assertEquals("Отсутствует подключение к интернету", config(started).getString("message"));
        assertNotNull(react.getCurrentReactContext());
        // A context created by this wakeup gets no ButtonsAction update, unlike
        // serviceRestartWithReactContextEmitsUpdate, where the context exists before the wakeup.
        assertTrue(ShadowLog.getLogsForTag("ReactNativeJS").isEmpty());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void wakeupOnWifiAndCellularCountsWifi() {
        setForegroundState();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // With both transports present, the message is the restart one and the first
        // WakeupReceiver log line reports connection type 2.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals("Сервис перезапускается", config(fireWakeup()).getString("message"));
        assertTrue(ShadowLog.getLogsForTag("WakeupReceiver").get(0).msg.startsWith("Connection type: 2,"));
    }

    @Test
    public void wakeupLeavesRunningServiceAndActiveReactAlone() {
        setForegroundState();
        // The first wakeup's intent starts the service, so it is running and a React context
        // exists before the second wakeup.
        ServiceController<ForegroundService> service =
                Robolectric.buildService(ForegroundService.class, fireWakeup()).create().startCommand(0, 1);
        ReactContext context = react.getCurrentReactContext();
        // The second wakeup starts no service and keeps the same React context.
        assertNull(fireWakeup());
        assertSame(context, react.getCurrentReactContext());
        // Destroying clears the static running flag.
        service.destroy();
    }

    @Test
    public void wakeupWithForegroundOffStartsNothingAndStopsTheChain() {
        // Without setForegroundState, the wakeup starts no service, creates no React context and
        // sets no next alarm, so the chain ends here.
        assertNull(fireWakeup());
        assertNull(react.getCurrentReactContext());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void serviceRestartWithReactContextEmitsUpdate() {
        setForegroundState();
        // The context is created and the looper idled before the wakeup, so the receiver finds it
        // and emits ButtonsAction with data update, which ReactContext logs under ReactNativeJS as
        // "ButtonsAction: update".
        react.createReactContextInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fireWakeup());
        assertEquals("ButtonsAction: update", ShadowLog.getLogsForTag("ReactNativeJS").get(0).msg);
    }

    @Test
    public void serviceShowsReceiversNotificationInForegroundUntilDestroyed() {
        setForegroundState();
        ServiceController<ForegroundService> controller =
                Robolectric.buildService(ForegroundService.class, fireWakeup()).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        // The id is 1 because the config carries it as a double and onStartCommand casts it to
        // int.
        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals("Сервис перезапускается", notification.extras.getString(Notification.EXTRA_TEXT));
        // Ongoing off, alert-once on, public visibility and low importance all come from the
        // config the receiver built.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, notification.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());
        // The small icon is always the application icon; the config cannot change it.
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertTrue(ForegroundService.isServiceRunning());
        controller.destroy();
        assertFalse(ForegroundService.isServiceRunning());
    }
}
