/*
 * Robolectric test of the launcher's broadcast handling. With "svc" deployed, a copy of it
 * installed as "old" and "svc" stored as the boot app, a boot-completed broadcast must launch
 * LayoutActivity running "svc" with a current page shown. The remove broadcast that names "old"
 * must then delete that app's folder and leave "svc" in place.
 */
package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommandRecieverTest {

    @Test
    public void bootStartsTheBootAppAndTheRemoveBroadcastRemovesAnApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.deployTestApp("svc");
        File old = AppFiles.INSTANCE.getAppsDirectory().resolveFolder("old");
        // Copying the test app's source folder gives a second installed app to remove, so the
        // removal can be checked against "svc" staying.
        FileUtils.copyDirectory(new File("src/test/resources/apps/svc"), old);
        Preferences.putString("PREF_KEY_BOOT_APP", "svc");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(launch);
        LayoutActivity activity = TestSupport.follow(launch, LayoutActivity.class);
        assertNotNull(activity);
        assertEquals("svc", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        // The pager may build its screens after the activity starts, hence the wait for a current
        // view.
        assertTrue(TestSupport.waitFor(() -> activity.viewPager != null && activity.viewPager.getCurrentView() != null, 5000));

        // The extra names the app to remove by its id.
        context.sendBroadcast(new Intent("com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER").putExtra("removeAppFromLauncherAppIdKey", "old"));
        assertTrue(TestSupport.waitFor(() -> !old.exists(), 3000));
        assertTrue(AppFiles.INSTANCE.getAppsDirectory().resolveFolder("svc").exists());
    }
}
