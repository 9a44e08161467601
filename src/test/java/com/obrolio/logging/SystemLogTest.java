/*
 * Robolectric test of SystemLog, which copies the device log into files under the app's root
 * directory. The test sets the size setting to 1, resets the rotation index and restarts logging,
 * then waits for system1.log. It then writes filler lines until system2.log exists and checks
 * where the last line lands and how large the first file grew; logging is stopped in finally.
 */
package com.obrolio.logging;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.obrolio.TestSupport;
import com.obrolio.files.AppFiles;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SystemLogTest {

    /**
     * Returns false instead of throwing when the file is missing or unreadable, so it can be
     * polled while the log is still being written.
     */
    private static boolean holds(File file, String text) {
        try {
            return file.exists() && FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    /** The device's log goes into system1.log; once that file is full (half the 1 MB setting), into system2.log. */
    @Test
    public void logLinesAreCopiedToSystemLogFilesThatRotateWhenFull() throws Exception {
        TestSupport.grantPermissions();
        SystemLog.setMaxSize(RuntimeEnvironment.getApplication(), 1);
        // The reset makes the files start again at system1.log, whatever an earlier run left.
        SystemLog.rotationIndex = 0;
        SystemLog.restart();
        File first = AppFiles.INSTANCE.getRootDirectory().resolveChild("system1.log");
        File second = AppFiles.INSTANCE.getRootDirectory().resolveChild("system2.log");
        try {
            assertTrue(TestSupport.waitFor(first::exists, 5000));
            Log.i("SystemLogTest", "first entry");
            assertTrue(TestSupport.waitFor(() -> holds(first, "first entry"), 5000));

            String filler = "x".repeat(100);
            // as many lines as fill the first file, whatever the log held before
            for (int i = 0; !second.exists() && i < 20000; i++) {
                Log.i("SystemLogTest", i + filler);
                // A 100 ms pause every 500 lines gives the copier time to keep up; at most 20000
                // lines of about 100 characters each are written.
                if (i % 500 == 499) Thread.sleep(100);
            }
            Log.i("SystemLogTest", "last entry");
            assertTrue(TestSupport.waitFor(() -> holds(second, "last entry"), 20000));
            assertTrue(first.length() >= 512000);
        } finally {
            SystemLog.stop();
        }
    }
}
