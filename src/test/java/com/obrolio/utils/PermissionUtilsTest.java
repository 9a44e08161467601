/*
 * Puts a permissions.xml naming Camera into the root folder, denies CAMERA and logs in. Login must
 * then stop short of the "appManager" screen and request only CAMERA, with request code 1023.
 * Denying that request must show the message about enabling the camera by hand. Once CAMERA is
 * granted, the same credentials log in. The user is created on the test server with an admin PUT,
 * under a name made unique with nanoTime.
 */
package com.obrolio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    /** permissions.xml asks for the camera: login waits for it, a refusal names it, once allowed login goes on. */
    @Test
    public void loginAsksForThePermissionsOfPermissionsXml() throws Exception {
        String server = TestSupport.server();
        // nanoTime keeps company and user distinct across runs against the same server.
        String company = "perm" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\"}");
        // Written before loginScreen so the file is already in place when login runs.
        FileUtils.writeStringToFile(AppFiles.INSTANCE.getRootDirectory().resolveChild("permissions.xml"),
                "<permissions><permission>Camera</permission></permissions>", StandardCharsets.UTF_8);
        LayoutActivity activity = TestSupport.loginScreen();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        activity.loginWidget.setUsernameText(user);
        activity.loginWidget.setPasswordText("pw1");
        TestSupport.click(TestSupport.view(activity.loginWidget, "bLogin"));
        // While the permission request is open, the current view must not be the app manager's
        // screen.
        assertFalse(Integer.valueOf(activity.getCurrentViewId()).equals(activity.screenIds.get("appManager")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1023, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric does not answer permission requests itself, so the denial is delivered by
        // hand under the same code 1023.
        activity.onRequestPermissionsResult(1023, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestSupport.dialogTexts().contains(StringResources.getInstance().getString("@string/$msgBoxPermissionManuallyEnableCameraQrBarcodeRequired")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA now granted, the same activity logs in fully.
        assertTrue(TestSupport.logIn(activity, user, "pw1"));
    }
}
