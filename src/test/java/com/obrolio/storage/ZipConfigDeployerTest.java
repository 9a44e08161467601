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

@RunWith(RobolectricTestRunner.class)
public class ZipConfigDeployerTest {

    /** Starts the app as its launcher entry does, with the waiting configuration set of the version; the installed version after. */
    private static String startWith(String version) throws Exception {
        File zip = TestSupport.zipApp("contacts", version);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra(Intent.EXTRA_TEXT, "contacts");
        Robolectric.buildActivity(StartActivity.class, intent).create();
        TestSupport.waitFor(() -> !zip.exists(), 500);
        return XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp("contacts")).resolveChild("common.xml"), "app_version");
    }

    @Test
    public void startInstallsAWaitingConfigurationSetOnceAndOnlyANewerOne() throws Exception {
        assertEquals("2", startWith("2"));
        assertFalse(AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild("contacts.zip").exists());
        File mark = new File(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("contacts")), "mark");
        assertTrue(mark.createNewFile());

        assertEquals("2", startWith("2"));
        assertTrue("the same version is not installed again", mark.exists());
        assertEquals("2", startWith("1"));
        assertTrue("an older version is refused", mark.exists());
        assertEquals("3", startWith("3"));
        assertFalse("a newer version replaces the installed one", mark.exists());
        assertTrue(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("contacts")).resolveChild("start.xml").exists());
    }
}
