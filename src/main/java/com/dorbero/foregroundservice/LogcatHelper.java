/*
 * Dumps the device log once per start into a per-day file under the app's files directory, then
 * clears the log buffer. A single shared instance holds the directory path set by init. start
 * records an optional tag filter, raises a busy flag and launches a worker thread that runs the
 * runnable. The runnable runs logcat in dump mode, timestamps and appends each kept line, and then
 * in its finally block clears the log, closes the streams, resets the thread and flag, and bumps
 * the run counter. While the flag is up, further start calls do nothing.
 */
package com.dorbero.foregroundservice;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class LogcatHelper {
    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static LogcatHelper INSTANCE = null;
    /**
     * Static, so the directory chosen by the latest init is shared by the worker and getPath.
     */
    private static String PATH_LOGCAT;
    /**
     * Counts finished runs, whether they succeeded or failed, because it is incremented in the
     * finally block.
     */
    private final AtomicInteger executedTimes = new AtomicInteger(0);
    /**
     * True from start until the worker's finally block, so a start during a running dump is
     * ignored.
     */
    private final AtomicBoolean saveSystemLog = new AtomicBoolean(false);
    /**
     * Read once when the worker begins; null means no tag filter.
     */
    private final AtomicReference<String> packageFilter = new AtomicReference<>();
    /**
     * With "-d", logcat prints the current buffer and exits, which lets the read loop reach end of
     * stream.
     */
    private static final String[] PROC_ARRAY = {
            "logcat", "-d", LogOutputFormat.THREADTIME.getOutputFormat()};
    private Thread mLogCheckThread;

    /**
     * Private, so init runs once per instance and the log directory exists before any dump.
     */
    private LogcatHelper(Context context) {
        init(context);
    }

    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        }
        return INSTANCE;
    }

    public void init(Context context) {
        PATH_LOGCAT = context.getFilesDir().getAbsolutePath() + File.separator + "logcat";
        File file = new File(PATH_LOGCAT);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void start() {
        start(null);
    }

    public int executedCount() {
        return executedTimes.get();
    }

    /**
     * The flag is checked before the filter is stored, so a call during a running dump cannot
     * change that dump's filter.
     */
    public void start(String packageName) {
        if (saveSystemLog.get()) {
            return;
        }
        packageFilter.set(packageName);
        saveSystemLog.set(true);
        // The thread field is cleared at the end of each run, so every accepted start after a
        // finished run gets a fresh thread.
        if (mLogCheckThread == null) {
            mLogCheckThread = new Thread(logcatRunnable);
            // Priority 3 is below Thread.NORM_PRIORITY (5).
            mLogCheckThread.setPriority(3);
            mLogCheckThread.start();
        }
    }

    private final Runnable logcatRunnable = new Runnable() {
        private Process logcatProc;
        private InputStream mLogInputStream = null;
        private FileOutputStream mLogOutputStream = null;

        @Override
        public void run() {
            try {
                String packageFilterName = packageFilter.get();
                if (packageFilterName != null) {
                    // With a package name, the command adds a tag filter of the form "name:V" and
                    // silences all other tags; without one, the static command array is used.
                    String[] filterProcArray = {
                            "logcat", "-d", "-v", LogOutputFormat.THREADTIME.getOutputFormat(), packageFilterName + ":V", "*:S"};
                    logcatProc = Runtime.getRuntime().exec(filterProcArray);
                } else {
                    logcatProc = Runtime.getRuntime().exec(PROC_ARRAY);
                }
                mLogInputStream = logcatProc.getInputStream();
                try {
                    // Append mode, with the name built from the day's date, so every run on the
                    // same day adds to one file.
                    mLogOutputStream = new FileOutputStream(new File(PATH_LOGCAT,
                            "logcat" + getFileName() + ".log"), true);
                } catch (FileNotFoundException e) {
                    // On failure the stream stays null; the loop below still drains the output but
                    // writes nothing.
                    e.printStackTrace();
                }
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines containing "getCurrentPosition" or "setVolume" are dropped.
                    if (mLogOutputStream != null && !(line.contains("getCurrentPosition") || line.contains("setVolume"))) {
                        // readLine strips the newline, so one is added back after the timestamp,
                        // two spaces and the line; getBytes uses the platform default charset.
                        line = getDateEN() + "  " + line + "\n";
                        mLogOutputStream.write(line.getBytes());
                    }
                }
                mLogOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // clear the log buffer after it has been dumped
                try {
                    // Runs even when the dump failed, clearing the log so the next dump starts
                    // from new entries only.
                    logcatProc = Runtime.getRuntime().exec("logcat -c");
                    logcatProc.waitFor();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mLogInputStream != null) {
                    try {
                        mLogInputStream.close();
                        mLogInputStream = null;
                    } catch (IOException e) {
                        mLogInputStream = null;
                        e.printStackTrace();
                    }
                }
                if (mLogOutputStream != null) {
                    try {
                        mLogOutputStream.close();
                        mLogOutputStream = null;
                    } catch (IOException e) {
                        mLogOutputStream = null;
                        e.printStackTrace();
                    }
                }
                // Resetting the thread and the flag here is what lets the next start launch
                // another dump.
                mLogCheckThread = null;
                saveSystemLog.set(false);
                executedTimes.set(executedTimes.get() + 1);
            }
        }
    };

    public static String getFileName() {
        // Date only, so each calendar day gets its own file name.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String getDateEN() {
        // Per-line timestamp at second resolution, added when the line is written rather than
        // taken from the log entry.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The directory holding the log files, not a single file.
     */
    public String getPath() {
        return PATH_LOGCAT;
    }
}
