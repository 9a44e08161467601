/*
 * Robolectric tests of launcher start-up. A first start with permissions granted must deploy the
 * default app's start.xml and open the sign-up screen. A logged-in user's app whose server entry
 * sets a minimum launcher version must show the update dialog when it starts. The second test
 * resets that server entry in a finally block, so later tests that use the same app see no
 * minimum.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.TestSupport;
import com.obrolio.files.AppFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartDeploysTheDefaultAppAndOpensSignUp() throws Exception {
        TestSupport.grantPermissions();
        SignUpActivity signUp = TestSupport.startApp(SignUpActivity.class);

        assertNotNull(signUp);
        assertTrue(AppFiles.INSTANCE.getAppsDirectory().resolveFolder("$defaultApp").resolveChild("start.xml").exists());
        List<String> texts = TestSupport.texts(signUp.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Sign up with e-mail"));
    }

    /** An app of the stored user whose server entry needs a newer launcher asks for an update when it starts. */
    @Test
    public void appNeedingANewerLauncherAsksForAnUpdateWhenItStarts() throws Exception {
        String server = TestSupport.server();
        // nanoTime makes the company and the user unique on the shared server.
        String company = "mv" + System.nanoTime(), user = company + "@example.com";
        TestSupport.request("PUT", server + "admin/apps/devices", "{\"minLauncherVersion\":\"424242\"}");
        TestSupport.request("PUT", server + "admin/users/" + user, "{\"password\":\"pw1\",\"company\":\"" + company
                + "\",\"apps\":[\"devices\"],\"gtcAccepted\":true}");
        try {
            assertNotNull(TestSupport.logIn(user, "pw1"));
            TestSupport.startTestApp("devices");
            assertTrue(TestSupport.waitFor(() -> TestSupport.dialogTexts().contains("A new version of the launcher is available."), 3000));
        } finally {
            // Setting null clears the minimum version even when an assertion above fails.
            TestSupport.request("PUT", server + "admin/apps/devices", "{\"minLauncherVersion\":null}");
        }
    }
}
