/*
 * Runs one app start end to end and prints the outcome instead of asserting. It sets
 * foregroundState and logEnabled, waits in real time until the wakeup alarm is due, fires it, and
 * runs the service from the started intent. It then prints the notification, the running flag,
 * whether a React context exists, the next alarm, every log line and the logcat dump. Each step
 * reads what the step before it left, so the order matters.
 */
package com.lornevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.dorbero.foregroundservice.ForegroundService;
import com.dorbero.foregroundservice.LogcatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * Starts the app in its host (Robolectric builds it from the manifest) and plays the OS and the
 * app's JS side: sets the SharedConf flags, delivers the wakeup alarm when it is due, runs the
 * service that the receiver asks for, and prints what happened. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written after MainApplication.onCreate has armed the alarm and before it fires, so the
        // receiver sees both flags.
        app.getSharedPreferences("SharedConf", Context.MODE_PRIVATE).edit()
                .putBoolean("foregroundState", true).putBoolean("logEnabled", true).commit();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("Wakeup alarm due at " + new Date(alarm.getTriggerAtMs()));
        // Sleeps in real time, about 30 s after schedule; Math.max keeps the delay from going
        // negative if the due time has passed.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
        shadowOf(alarms).fireAlarm(alarm);
        System.out.println("Wakeup alarm delivered at " + new Date());
        // Runs the receiver's posted main-looper work before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Depends on the receiver having started a service, which needs foregroundState set above.
        ForegroundService service = Robolectric.buildService(ForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The last part calls getTriggerAtMs on the next alarm, so it depends on the receiver
        // having rearmed.
        System.out.println("Notification: \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                + notification.extras.getString(Notification.EXTRA_TEXT) + "\"\nisServiceRunning(): "
                + ForegroundService.isServiceRunning() + "\nReact context: " + (((MainApplication) app)
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null)
                + "\nNext wakeup alarm due at " + new Date(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs()));
        System.out.println("Log:");
        ShadowLog.getLogs().forEach(log -> System.out.println("  " + log.tag + ": " + log.msg));
        LogcatHelper helper = LogcatHelper.getInstance(app);
        // Waits for the first logcat dump, polling every 10 ms with no timeout.
        while (helper.executedCount() == 0) {
            Thread.sleep(10);
        }
        // Uses the same file name pattern as LogcatHelperTest.
        File dump = new File(helper.getPath(), "logcat" + LogcatHelper.getFileName() + ".log");
        System.out.println("Logcat dump " + dump + ":");
        Files.readAllLines(dump.toPath()).forEach(line -> System.out.println("  " + line));
    }
}
