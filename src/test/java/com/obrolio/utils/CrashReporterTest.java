/*
 * Checks that the uncaught-exception handler present after starting test app "svc" opens
 * ExceptionActivity with the app id and the exception message. It also checks that the handler
 * writes a single "bugReport" dump of the log into the root folder. A temporary SecurityManager
 * turns the handler's System.exit into a SecurityException, so the JVM survives and the results
 * can be inspected; the earlier manager is put back in finally.
 */
package com.obrolio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.obrolio.TestSupport;
import com.obrolio.activities.ExceptionActivity;
import com.obrolio.files.AppFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void anUncaughtExceptionOpensTheCrashScreen() throws Exception {
        TestSupport.startTestApp("svc");
        // Read only after startTestApp, so this is the handler the app start left in place, not
        // the JVM's earlier one.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager before = System.getSecurityManager();
        // The handler ends the process after starting the crash screen; here it only may not.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        // Written before the crash so the dump can be checked for this line's
        // "I/CrashReporterTest(" prefix.
        Log.i("CrashReporterTest", "the app runs");
        try {
            // If the handler calls System.exit, its status must be 0; if it returns without
            // exiting, no exception arrives and the checks below still run.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in the app"));
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }

        // Pops the first activity start the application shadow recorded.
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals("svc", crash.getStringExtra("beforeCrashObrolioAppId"));
        // Building the screen from the same intent shows that the message is carried into the
        // rendered texts, not only into the intent.
        ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, crash).setup().get();
        assertTrue(String.join(" ", TestSupport.texts(screen.getWindow().getDecorView())).contains("boom in the app"));

        // the log at the time of the crash lies in the root folder
        File[] dumps = AppFiles.INSTANCE.getRootDirectory().listFiles((dir, name) -> name.startsWith("bugReport"));
        // Exactly one dump is expected for the one crash.
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("I/CrashReporterTest("));
    }
}
