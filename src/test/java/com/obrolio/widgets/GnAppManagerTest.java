package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnAppManagerTest {

    private static View row(LayoutActivity activity, int position) {
        ListView list = (ListView) ((ViewGroup) TestSupport.view(activity, "appManager")).getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapInstallUninstall(LayoutActivity activity, int position) {
        TestSupport.click(TestSupport.view(row(activity, position), "ivAppManagerInstalledApplicationBackground"));
    }

    /** The user's apps from the server: one needs a newer launcher, one is installed, started and uninstalled. */
    @Test
    public void userAppsAreListedInstalledStartedAndUninstalled() throws Exception {
        String server = TestSupport.server();
        String company = "am" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/apps/contacts", "{}");
        TestSupport.request("PUT", server + "admin/apps/future", "{\"minLauncherVersion\":\"99999\"}");
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\",\"company\":\"" + company
                + "\",\"apps\":[\"contacts\",\"future\"]}");
        TestSupport.putConfigurationSet(company, "contacts", "1");
        LayoutActivity activity = TestSupport.logIn(user, "pw1");
        assertNotNull(activity);
        assertEquals(List.of("contacts", "Install"), TestSupport.texts(row(activity, 0)));
        assertEquals(List.of("future", "Install"), TestSupport.texts(row(activity, 1)));

        tapInstallUninstall(activity, 1);
        assertTrue(TestSupport.dialogTexts().toString().contains("needs a newer launcher"));
        ShadowDialog.getLatestDialog().dismiss();

        tapInstallUninstall(activity, 0);
        File start = AppFiles.INSTANCE.getAppsDirectory().resolveFolder("contacts").resolveChild("start.xml");
        assertTrue(TestSupport.waitFor(start::exists, 10000));

        LayoutActivity again = TestSupport.logIn(user, "pw1");
        ListView list = (ListView) ((ViewGroup) TestSupport.view(again, "appManager")).getChildAt(0);
        View installed = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("contacts", "Uninstall"), TestSupport.texts(installed));
        TestSupport.click(installed);
        Intent launch = shadowOf(again).getNextStartedActivity();
        assertTrue(again.isFinishing());
        assertNotNull(TestSupport.follow(launch, LayoutActivity.class));
        assertEquals("contacts", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

        TestSupport.click(TestSupport.view(installed, "ivAppManagerInstalledApplicationBackground"));
        assertTrue(TestSupport.waitFor(() -> !start.exists(), 5000));
        assertFalse(AppFiles.INSTANCE.getAppsDirectory().resolveFolder("contacts").exists());
        assertTrue(TestSupport.waitFor(() -> List.of("contacts", "Install").equals(TestSupport.texts(list.getAdapter().getView(0, null, list))), 5000));
    }
}
