/*
 * Robolectric tests of how a configuration-set archive waiting in the config-sets directory is
 * installed when StartActivity is created for the contacts app. startWith builds the archive for a
 * version, creates the activity with the app name as EXTRA_TEXT, waits briefly for the archive to
 * disappear and reads app_version from the installed common.xml. A marker file put into the
 * installed app directory shows whether a later start replaced the installation, because it
 * disappears only when the directory is replaced.
 */
package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obrolio.TestSupport;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppFiles;
import com.obrolio.utils.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZipConfigDeployerTest {

    /** Starts the app as its launcher entry does, with the waiting configuration set of the version; the installed version after. */
    private static String startWith(String version) throws Exception {
        File zip = TestSupport.zipApp("contacts", version);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra(Intent.EXTRA_TEXT, "contacts");
        Robolectric.buildActivity(StartActivity.class, intent).create();
        // The wait's result is ignored, so a start that installs nothing still returns the
        // installed version after at most 500 ms.
        TestSupport.waitFor(() -> !zip.exists(), 500);
        return XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp("contacts")).resolveChild("common.xml"), "app_version");
    }

    @Test
    public void startInstallsAWaitingConfigurationSetOnceAndOnlyANewerOne() throws Exception {
        assertEquals("2", startWith("2"));
        // After a successful install the archive is gone from the config-sets directory.
        assertFalse(AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild("contacts.zip").exists());
        File mark = new File(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("contacts")), "mark");
        // createNewFile returns true only if the file did not exist before, so the marker starts
        // fresh.
        assertTrue(mark.createNewFile());

        assertEquals("2", startWith("2"));
        assertTrue("the same version is not installed again", mark.exists());
        assertEquals("2", startWith("1"));
        assertTrue("an older version is refused", mark.exists());
        assertEquals("3", startWith("3"));
        assertFalse("a newer version replaces the installed one", mark.exists());
        assertTrue(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("contacts")).resolveChild("start.xml").exists());
    }

    /** A newer configuration set whose start screen cannot be unpacked leaves the installed one and the archive in place. */
    @Test
    public void aConfigurationSetThatFailsToUnzipKeepsTheInstalledOne() throws Exception {
        assertEquals("2", startWith("2"));
        File mark = new File(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("contacts")), "mark");
        assertTrue(mark.createNewFile());
        File zip = TestSupport.zipApp("contacts", "3");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        byte[] name = "start.xml".getBytes(StandardCharsets.UTF_8);
        // The loop stops 30 bytes before the end so the fixed-size header it inspects stays inside
        // the array.
        for (int header = 0; header < bytes.length - 30; header++) {
            // the local header of start.xml: its name at 30, its compressed data after the name and the extra field
            if (bytes[header] == 'P' && bytes[header + 1] == 'K' && bytes[header + 2] == 3 && bytes[header + 3] == 4
                    && Arrays.equals(name, Arrays.copyOfRange(bytes, header + 30, header + 30 + name.length))) {
                // The extra-field length is the little-endian 16-bit value at header offsets 28
                // and 29; for example bytes 4 and 0 give 4, so the data starts 4 bytes past the
                // name.
                int extra = (bytes[header + 28] & 0xFF) | (bytes[header + 29] & 0xFF) << 8;
                bytes[header + 30 + name.length + extra] = (byte) 0xFF; // a block type that deflate does not have
            }
        }
        Files.write(zip.toPath(), bytes);
        // The activity is created directly because startWith builds a fresh archive, which would
        // overwrite the corrupted bytes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra(Intent.EXTRA_TEXT, "contacts");
        Robolectric.buildActivity(StartActivity.class, intent).create();
        // With the install refused, this wait runs its full 500 ms; the assertions below then
        // check that the marker never went away.
        TestSupport.waitFor(() -> !mark.exists(), 500);

        assertTrue("the installed version stays", mark.exists());
        assertEquals("2", XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp("contacts")).resolveChild("common.xml"), "app_version"));
        // The corrupted archive is left in the config-sets directory.
        assertTrue(zip.exists());
    }
}
