/*
 * Robolectric tests of how the launcher moves an app to an APK that the server delivers. Each test
 * sets up an app and a user through the test server's admin API, logs in, taps the app in the app
 * manager list, and then completes the APK download by hand through the shadow DownloadManager.
 * completeDownload creates the downloaded file, marks the request successful and sends the
 * download-complete broadcast. It then waits for the activity the launcher starts, which must be
 * an ACTION_VIEW intent. The @Before step places the public directories under external storage, so
 * that the download destination lies in the folders the file provider shares.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrolio.R;
import com.obrolio.TestSupport;
import com.obrolio.files.AppFiles;
import com.obrolio.storage.database.ApkMigrationChecker;
import com.obrolio.utils.DownloadUpdateApkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MigrateToApkActivityTest {

    /**
     * As on a device, the public Download folder lies in the external storage, which the file provider shares (its
     * folders, cached for the process, are those of this test).
     */
    @org.junit.Before
    public void downloadsInTheExternalStorage() {
        // Every public directory is placed under the external storage root, so downloads land in a
        // folder the provider shares.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
    }

    /** An app installed as a zip that the server now delivers as an APK: the launcher downloads it and hands it to the installer. */
    @Test
    public void zipAppMovesToItsDownloadedApk() throws Exception {
        String server = TestSupport.server();
        // A name made unique with nanoTime keeps users from earlier tests on the same server from
        // clashing.
        String company = "apk" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/apps/tool", "{\"apk\":true,\"versionCode\":5}");
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\",\"apps\":[\"tool\"]}");
        File appDirectory = AppFiles.INSTANCE.getAppsDirectory().resolveFolder("tool");
        // The app folder with a settings subfolder stands for the app already installed as a zip;
        // mkdirs returns true only if it did not exist yet.
        assertTrue(new File(appDirectory, "settings").mkdirs());
        LayoutActivity activity = TestSupport.logIn(user, "pw1");
        assertNotNull(activity);

        // The app manager view wraps its list as the first child; row 0 is the single app this
        // user is given.
        ListView list = (ListView) ((ViewGroup) TestSupport.view(activity, "appManager")).getChildAt(0);
        TestSupport.click(list.getAdapter().getView(0, null, list));
        Intent[] next = new Intent[1];
        // A lambda may capture only effectively final locals, so the intent is stored in a
        // one-element array; waitFor retries it with 3000 as its limit.
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000));
        // The extra defaults to true, so a missing extra fails the check just as a true value
        // does.
        assertFalse(next[0].getBooleanExtra("isAppStoreGoogle", true));
        MigrateToApkActivity migrate = TestSupport.follow(next[0], MigrateToApkActivity.class);
        migrate.findViewById(R.id.migrateToApkButton).performClick();

        // Download ids appear only once the service has enqueued the APK download; the first one
        // is parsed from its string form.
        assertTrue(TestSupport.waitFor(() -> DownloadUpdateApkService.INSTANCE.getDownloadIds() != null, 3000));
        long id = Long.parseLong(DownloadUpdateApkService.INSTANCE.getDownloadIds().iterator().next());
        Intent install = completeDownload(id, server + "repo/apks/tool.apk");
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Tapping install on an APK app: the app is recorded as one, its APK downloaded and handed to the installer. */
    @Test
    public void apkAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        String server = TestSupport.server();
        String company = "apk" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/apps/meter", "{\"apk\":true,\"versionCode\":3}");
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\",\"apps\":[\"meter\"]}");
        LayoutActivity activity = TestSupport.logIn(user, "pw1");
        assertNotNull(activity);
        ListView list = (ListView) ((ViewGroup) TestSupport.view(activity, "appManager")).getChildAt(0);
        TestSupport.click(TestSupport.view(list.getAdapter().getView(0, null, list), "ivAppManagerInstalledApplicationBackground"));

        // Tapping the row's background starts the install, after which the checker must report
        // that "meter" should be migrated.
        assertTrue(TestSupport.waitFor(() -> ApkMigrationChecker.shouldMigrate("meter"), 3000));
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must reach the shadow download manager.
        assertTrue(TestSupport.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 3000));
        // The id of the enqueued download is read back from the manager's own query cursor.
        android.database.Cursor enqueued = downloads.query(new DownloadManager.Query());
        assertTrue(enqueued.moveToFirst());
        assertTrue(completeDownload(enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID)), server + "repo/apks/meter.apk").getType().equals("application/vnd.android.package-archive"));
    }

    /** The download manager finishes the download of the given address; the intent then started, e.g. the installer's. */
    private static Intent completeDownload(long id, String url) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The request is looked up by id in the shadow, and its URI must be the server's APK
        // address for this app.
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        // The shadow downloads nothing, so the file is created at the request's destination;
        // createNewFile must return true, meaning nothing was there yet.
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // The status is set before the broadcast, which carries only the id.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent[] started = new Intent[1];
        // The first activity started after the broadcast is taken; callers go on to check its APK
        // MIME type.
        assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }
}
