/*
 * Runs LogcatHelper dumps against Robolectric's log and checks the file they write. Each line
 * starts with a date and time, setVolume and getCurrentPosition lines are left out, and a second
 * dump appends only lines the file lacks. dump polls executedCount until it changes, then requires
 * that it rose by exactly one.
 */
package com.dorbero.foregroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogcatHelperTest {
    /** Starts a dump and waits until it has run. */
    private static void dump(LogcatHelper helper, String packageName) throws InterruptedException {
        int count = helper.executedCount();
        helper.start(packageName);
        // Polls every 10 ms with no timeout, so the test hangs if no run ever completes.
        while (helper.executedCount() == count) {
            Thread.sleep(10);
        }
        assertEquals(count + 1, helper.executedCount());
    }

    @Test
    public void dumpsDatedLinesWithoutMarkersAndAppendsOnlyNewLines() throws Exception {
        LogcatHelper helper = LogcatHelper.getInstance(RuntimeEnvironment.getApplication());
        // getFileName() is read once here and reused for both reads, so both checks look at the
        // same file.
        File file = new File(helper.getPath(), "logcat" + LogcatHelper.getFileName() + ".log");
        Log.i("Player", "first line");
        Log.d("Player", "setVolume 0.5");
        Log.d("Player", "getCurrentPosition 10");
        // With a null package name, the Player lines stay in the dump, so no package filter
        // applies.
        dump(helper, null);
        List<String> first = Files.readAllLines(file.toPath());
        // Each line must start with a yyyy-MM-dd HH:mm:ss stamp followed by two spaces.
        assertTrue(first.stream().allMatch(line -> line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  .+")));
        assertTrue(first.stream().anyMatch(line -> line.endsWith("I/Player: first line")));
        assertTrue(first.stream().noneMatch(line -> line.contains("setVolume") || line.contains("getCurrentPosition")));

        Log.i("com.lornevia", "second line");
        Log.i("Player", "other tag");
        // With a package name, only the com.lornevia line is appended; the new Player line is not,
        // and the earlier lines are not repeated.
        dump(helper, "com.lornevia");
        List<String> second = Files.readAllLines(file.toPath());
        assertEquals(first, second.subList(0, first.size()));
        assertEquals(1, second.stream().filter(line -> line.endsWith("I/Player: first line")).count());
        // Growth of exactly one line, plus the check below, shows the only new line is the
        // com.lornevia one.
        assertEquals(first.size() + 1, second.size());
        assertTrue(second.get(first.size()).endsWith("I/com.lornevia: second line"));
    }
}
