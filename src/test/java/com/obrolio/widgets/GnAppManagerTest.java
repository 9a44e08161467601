/*
 * Covers the app manager list shown after logging in against the test server. The first test lists
 * two apps, one ("future") needing launcher version 99999. It shows that trying to install that
 * app opens a dialog, installs "contacts" until its start.xml exists, then starts it from its row
 * and uninstalls it. The second test swaps RxJava's computation scheduler for a TestScheduler so a
 * later update check can be reached by moving virtual time. After publishing version 2 it waits
 * for the new archive and confirms the update dialog. resetClock undoes the swap after each test.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.utils.XmlUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class GnAppManagerTest {

    /**
     * The "appManager" view's first child is the ListView. The row is built fresh from the adapter
     * with a null convertView, so it reflects current data, not an on-screen view.
     */
    private static View row(LayoutActivity activity, int position) {
        ListView list = (ListView) ((ViewGroup) TestSupport.view(activity, "appManager")).getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The background image in a row is the install/uninstall control; clicking the row itself
     * starts the app instead, as done further down.
     */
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
        // Rows follow the user's app order: contacts at 0, future at 1, neither installed yet.
        assertEquals(List.of("contacts", "Install"), TestSupport.texts(row(activity, 0)));
        assertEquals(List.of("future", "Install"), TestSupport.texts(row(activity, 1)));

        tapInstallUninstall(activity, 1);
        assertTrue(TestSupport.dialogTexts().toString().contains("needs a newer launcher"));
        // Dismissed so later getLatestDialog calls cannot find this dialog again.
        ShadowDialog.getLatestDialog().dismiss();

        tapInstallUninstall(activity, 0);
        File start = AppFiles.INSTANCE.getAppsDirectory().resolveFolder("contacts").resolveChild("start.xml");
        // Installing finishes in the background; polls up to 10000 ms for the app's start.xml.
        assertTrue(TestSupport.waitFor(start::exists, 10000));

        // A new login yields a new manager whose list now shows contacts as installed.
        LayoutActivity again = TestSupport.logIn(user, "pw1");
        ListView list = (ListView) ((ViewGroup) TestSupport.view(again, "appManager")).getChildAt(0);
        View installed = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("contacts", "Uninstall"), TestSupport.texts(installed));
        TestSupport.click(installed);
        Intent launch = shadowOf(again).getNextStartedActivity();
        // Starting an app finishes the manager; the started intent is followed into a
        // LayoutActivity running app id "contacts".
        assertTrue(again.isFinishing());
        assertNotNull(TestSupport.follow(launch, LayoutActivity.class));
        assertEquals("contacts", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

        // The earlier row view is reused: its background now uninstalls. The test waits for the
        // folder to vanish, then for a freshly built row 0 to read Install again.
        TestSupport.click(TestSupport.view(installed, "ivAppManagerInstalledApplicationBackground"));
        assertTrue(TestSupport.waitFor(() -> !AppFiles.INSTANCE.getAppsDirectory().resolveFolder("contacts").exists(), 5000));
        assertTrue(TestSupport.waitFor(() -> List.of("contacts", "Install").equals(TestSupport.texts(list.getAdapter().getView(0, null, list))), 5000));
    }

    @After
    public void resetClock() {
        // Clears the scheduler handler set by the update test so other tests get the real
        // computation scheduler.
        RxJavaPlugins.reset();
    }

    /**
     * Returns the text after "app_version"> up to the next '<' in the archive's
     * settings/common.xml, e.g. "2" for name="app_version">2</string>. (?s) lets .* run across
     * lines. With no match, replaceAll returns the whole file, which never equals "2". A missing
     * archive or entry throws and yields null, so the poll below keeps waiting.
     */
    private static String archivedVersion(File zip) {
        try (ZipFile archive = new ZipFile(zip)) {
            String common = new String(archive.getInputStream(archive.getEntry("settings/common.xml")).readAllBytes(), StandardCharsets.UTF_8);
            return common.replaceAll("(?s).*\"app_version\">([^<]*).*", "$1");
        } catch (Exception e) {
            return null;
        }
    }

    /** An installed app is running when the server gets a newer version: its next update check offers and deploys it. */
    @Test
    public void newerVersionOfTheRunningAppIsPulledAndDeployedFromTheUpdateDialog() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Set before login, so work scheduled on Schedulers.computation() from here on runs on the
        // TestScheduler and moves only when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        String server = TestSupport.server();
        String company = "up" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/apps/gate", "{}");
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\",\"company\":\"" + company
                + "\",\"apps\":[\"gate\"],\"gtcAccepted\":true}");
        TestSupport.putConfigurationSet(company, "gate", "1");
        LayoutActivity manager = TestSupport.logIn(user, "pw1");
        assertNotNull(manager);
        tapInstallUninstall(manager, 0);
        File common = AppFiles.INSTANCE.getAppsDirectory().resolveFolder("gate").resolveChild("settings/common.xml");
        assertTrue(TestSupport.waitFor(common::exists, 10000));
        LayoutActivity again = TestSupport.logIn(user, "pw1");
        TestSupport.click(row(again, 0));
        LayoutActivity gate = TestSupport.follow(shadowOf(again).getNextStartedActivity(), LayoutActivity.class);
        // The started app's login widget may appear later, so this polls for it.
        assertTrue(TestSupport.waitFor(() -> gate.loginWidget != null, 5000));
        TestSupport.typeLogin(gate, user, "pw1");
        // A ticket means the SSO login in the app has finished before the server gets the newer
        // version.
        assertTrue(TestSupport.waitFor(() -> gate.getSsoUser().getTicket() != null, 5000));

        TestSupport.request("PUT", server + "admin/apps/gate", "{\"version\":\"2\"}");
        TestSupport.putConfigurationSet(company, "gate", "2");
        // Moving virtual time by 75 seconds fires work the app scheduled on the computation
        // scheduler within that span, which the test expects to include the update check.
        clock.advanceTimeBy(75, TimeUnit.SECONDS);
        File archive = AppFiles.INSTANCE.getConfigSetsDirectory().resolveChild("gate.zip");
        // The new version first shows up in gate.zip in the config-sets folder; the dialog is only
        // awaited after that.
        assertTrue(TestSupport.waitFor(() -> "2".equals(archivedVersion(archive)), 10000));
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && TestSupport.dialogTexts().toString().contains("2"), 5000));
        TestSupport.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Read right after the click with no polling, so deploying has already written version 2
        // into the installed common.xml.
        assertEquals("2", XmlUtils.getStringResource(common, "app_version"));
    }
}
