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
import com.obrolio.utils.DownloadUpdateApkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MigrateToApkActivityTest {

    /** An app installed as a zip that the server now delivers as an APK: the launcher downloads it and hands it to the installer. */
    @Test
    public void zipAppMovesToItsDownloadedApk() throws Exception {
        // as on a device, the public Download folder lies in the external storage (which the file provider shares)
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        String server = TestSupport.server();
        String company = "apk" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/apps/tool", "{\"apk\":true,\"versionCode\":5}");
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\",\"apps\":[\"tool\"]}");
        File appDirectory = AppFiles.INSTANCE.getAppsDirectory().resolveFolder("tool");
        assertTrue(new File(appDirectory, "settings").mkdirs());
        LayoutActivity activity = TestSupport.logIn(user, "pw1");
        assertNotNull(activity);

        ListView list = (ListView) ((ViewGroup) TestSupport.view(activity, "appManager")).getChildAt(0);
        TestSupport.click(list.getAdapter().getView(0, null, list));
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000));
        assertFalse(next[0].getBooleanExtra("isAppStoreGoogle", true));
        MigrateToApkActivity migrate = TestSupport.follow(next[0], MigrateToApkActivity.class);
        migrate.findViewById(R.id.migrateToApkButton).performClick();

        Context context = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(TestSupport.waitFor(() -> DownloadUpdateApkService.INSTANCE.getDownloadIds() != null, 3000));
        long id = Long.parseLong(DownloadUpdateApkService.INSTANCE.getDownloadIds().iterator().next());
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(server + "repo/apks/tool.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        Intent[] install = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }
}
