/*
 * Logs in through the test app's login screen against the test server, whose admin endpoints
 * create users and apps for each test. Covered are password login online and then with no active
 * network, an NFC tag, stored auto-login credentials, declining and accepting the terms, a
 * trial-end warning, a password reset link, and refusal when an app is not granted or its tables
 * give the user no role. start opens the login screen and fails at once if it is missing.
 * dialogShows polls the texts of shown dialogs for up to 5000 ms, and find searches a view tree
 * for a widget class.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.TestSupport;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static LayoutActivity start() throws Exception {
        LayoutActivity activity = TestSupport.loginScreen();
        assertNotNull(activity);
        return activity;
    }

    private static boolean dialogShows(String text) throws Exception {
        return TestSupport.waitFor(() -> TestSupport.dialogTexts().contains(text), 5000);
    }

    @Test
    public void loginWithPasswordOnlineThenOfflineAndAWrongPasswordRefused() throws Exception {
        String server = TestSupport.server();
        TestSupport.request("PUT", server + "admin/users/anna@example.com", "{\"password\":\"pw1\"}");
        LayoutActivity activity = start();

        TestSupport.typeLogin(activity, "anna@example.com", "wrong");
        // A wrong password must bring up the "Invalid user name." dialog. The right one afterwards
        // must log in and leave the user stored in the local repository.
        assertTrue(dialogShows("Invalid user name."));
        assertTrue(TestSupport.logIn(activity, "anna@example.com", "pw1"));
        assertNotNull(UserRepository.getUserByUserName("anna@example.com"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second login screen has to succeed from the user stored by
        // the first login.
        shadowOf(cm).setActiveNetworkInfo(null);
        LayoutActivity offline = start();
        assertTrue(TestSupport.logIn(offline, "anna@example.com", "pw1"));
        assertEquals("anna@example.com", offline.getAgUser().getUserName());
    }

    @Test
    public void nfcTagLogsInAndAutoLoginUsesTheStoredCredentials() throws Exception {
        String server = TestSupport.server();
        // The nfc value "04A1B2C3" is the same hex as the EXTRA_ID bytes below, so the discovered
        // tag matches this user.
        TestSupport.request("PUT", server + "admin/users/nina@example.com", "{\"password\":\"pw1\",\"nfc\":\"04A1B2C3\",\"gtcAccepted\":true}");
        LayoutActivity activity = start();
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        // The tag arrives as a new intent to the running activity. It must reach the app manager
        // and leave the user findable by that NFC id.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tag);
        assertTrue(TestSupport.onAppManager(activity));
        assertEquals("nina@example.com", UserRepository.getUserByNfc("04A1B2C3").getUserName());

        // With these three preferences set, a freshly started login screen must go on to the app
        // manager without any typing.
        Preferences.putBoolean("PREF_KEY_AUTO_LOGIN", true);
        Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "nina@example.com");
        Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "pw1");
        assertTrue(TestSupport.onAppManager(start()));
    }

    @Test
    public void eulaDeclinedKeepsTheUserOutAndAcceptedIsRecorded() throws Exception {
        String server = TestSupport.server();
        TestSupport.request("PUT", server + "admin/users/eva@example.com", "{\"password\":\"pw1\"}");
        LayoutActivity activity = start();
        TestSupport.typeLogin(activity, "eva@example.com", "pw1");
        assertTrue(dialogShows("Terms and conditions"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> "declined".equals(Preferences.getString("xymleva@example.com", ""))
                && Integer.valueOf(activity.getCurrentViewId()).equals(activity.screenIds.get("start")), 5000));

        // The same login shows the terms dialog again after a decline.
        TestSupport.typeLogin(activity, "eva@example.com", "pw1");
        assertTrue(dialogShows("Terms and conditions"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> "accepted".equals(Preferences.getString("xymleva@example.com", "")), 5000));
        // Acceptance must reach both the preference and the server, whose admin state must then
        // report gtcAccepted as true.
        assertTrue(TestSupport.request("GET", server + "admin/state", null).contains("\"gtcAccepted\":true"));
    }

    @Test
    public void trialEndingSoonIsWarned() throws Exception {
        String server = TestSupport.server();
        // trialEnd lies two days of 86400000 ms after now; a login with that trial end must bring
        // up a "Trial" dialog.
        TestSupport.request("PUT", server + "admin/users/tom@example.com", "{\"password\":\"pw1\",\"gtcAccepted\":true,\"trialEnd\":"
                + (System.currentTimeMillis() + 2 * 86400000L) + "}");
        LayoutActivity activity = start();
        assertTrue(TestSupport.logIn(activity, "tom@example.com", "pw1"));
        assertTrue(dialogShows("Trial"));
    }

    @Test
    public void passwordResetLinkSetsANewPassword() throws Exception {
        String server = TestSupport.server();
        TestSupport.request("PUT", server + "admin/users/rita@example.com", "{\"password\":\"old1\",\"gtcAccepted\":true,\"resetTicket\":\"R1\"}");
        start();
        // The view intent carries ticket R1, the resetTicket stored for the user, and names
        // LayoutActivity explicitly as its target.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sso.company.example/reset?ticket=R1"))
                .setClass(RuntimeEnvironment.getApplication(), LayoutActivity.class);
        LayoutActivity activity = TestSupport.follow(link, LayoutActivity.class);
        assertTrue(TestSupport.waitFor(() -> activity.loginWidget != null, 5000));
        // The reset widget's first two children take the new password and its repetition, and the
        // second child of its third child is the button that submits them.
        GnResetPassword reset = find(activity.getWindow().getDecorView(), GnResetPassword.class);
        ((EditText) reset.getChildAt(0)).setText("new1");
        ((EditText) reset.getChildAt(1)).setText("new1");
        ((android.view.ViewGroup) reset.getChildAt(2)).getChildAt(1).performClick();
        assertTrue(dialogShows("Your password was reset. Please check your e-mail."));
        // After the reset, the new password "new1" must log in.
        assertTrue(TestSupport.logIn(activity, "rita@example.com", "new1"));
    }

    /**
     * Depth-first, visiting children in order and including the root itself; returns the first
     * view of the class, or null when the tree has none.
     */
    private static <V> V find(android.view.View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void missingAppEntitlementOrRoleKeepsTheUserOnTheLoginScreen() throws Exception {
        String server = TestSupport.server();
        TestSupport.request("PUT", server + "admin/apps/gate", "{}");
        String user = TestSupport.request("PUT", server + "admin/users/ole@example.com", "{\"password\":\"pw1\",\"gtcAccepted\":true}");
        // Keeps only the digits after "userId": in the server's reply, so {"userId":42,...} gives
        // "42". A reply without that key comes back unchanged.
        String userId = user.replaceAll("(?s).*\"userId\":(\\d+).*", "$1");
        // The gate app exists on the server but has not been granted to this user, so the first
        // login must be refused for the app.
        LayoutActivity activity = TestSupport.startTestApp("gate");
        assertTrue(TestSupport.waitFor(() -> activity.loginWidget != null, 5000));
        TestSupport.typeLogin(activity, "ole@example.com", "pw1");
        assertTrue(dialogShows("This app is not enabled for your account."));

        // the app granted, its tables lacking the user's role: the next login still finds the stored user without the
        // app and its follow-up check fetches the granted one; the login after it is refused for the missing role
        TestSupport.request("PUT", server + "admin/users/ole@example.com", "{\"apps\":[\"gate\"]}");
        // The company name is "company" followed by the extracted id, such as "company42" for the
        // example above.
        TestSupport.putTables("gate", "company" + userId, java.util.Collections.singletonMap("admin",
                java.util.Collections.singletonList(com.enaikoon.ag.storage.api.entity.Action.READ)));
        Preferences.putBoolean("agUfR" + userId + "gate", true);
        for (int login = 0; login < 2; login++) {
            // Before each login, the login widget must report its follow-up check complete within
            // 5000 ms, so the second login starts only after the first one's check.
            assertTrue(TestSupport.waitFor(activity.loginWidget::isFollowUpCheckComplete, 5000));
            TestSupport.typeLogin(activity, "ole@example.com", "pw1");
        }
        assertTrue(dialogShows("Your account has no role for this app."));
        // The refused user must remain on the start screen.
        assertEquals(activity.screenIds.get("start"), activity.getCurrentViewId());
    }
}
