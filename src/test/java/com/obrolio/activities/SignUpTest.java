/*
 * Robolectric tests of sign-up against the local test server. E-mail sign-up fills the form
 * through fill and checks the field errors, the refusal of an existing address, and a created user
 * both on screen and in the server's admin state. The Facebook and Google tests share
 * socialSignUp, which opens the sign-up screen, clicks the provider button and checks which SDK
 * activity is started for a result. Each test then builds that SDK's success result by hand and
 * hands it back, and signedUp waits for the success screen and checks the shown name and the
 * server's social entry.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import com.obrolio.TestSupport;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * All three fields are set and the EULA box is ticked, so that only the fields decide the
     * outcome; then confirm is pressed.
     */
    private static void fill(View screen, String user, String password, String repeat) {
        TestSupport.<GnEditText>view(screen, "etSignUpEmailUserName").getEditText().setText(user);
        TestSupport.<GnEditText>view(screen, "etSignUpEmailPassword").getEditText().setText(password);
        TestSupport.<GnEditText>view(screen, "etSignUpEmailPasswordRepeat").getEditText().setText(repeat);
        TestSupport.<android.widget.CheckBox>view(screen, "cbSignUpEmailEula").setChecked(true);
        TestSupport.view(screen, "btnSignUpEmailConfirm").performClick();
    }

    @Test
    public void emailSignUpCreatesTheUserAndRefusesAnExistingOneAndBadPasswords() throws Exception {
        String server = TestSupport.server();
        // An existing user on the server, used for the refusal case below.
        TestSupport.request("PUT", server + "admin/users/taken@example.com", "{\"password\":\"secret1\"}");
        TestSupport.grantPermissions();
        SignUpActivity signUp = TestSupport.startApp(SignUpActivity.class);
        View root = signUp.getWindow().getDecorView();
        TestSupport.view(root, "btnSignUpEmail").performClick();
        View screen = signUp.getWindow().getDecorView();
        GnEditText password = TestSupport.view(screen, "etSignUpEmailPassword");
        GnEditText repeat = TestSupport.view(screen, "etSignUpEmailPasswordRepeat");
        assertNotNull(password);

        // With an empty password, an error must appear on the password field.
        fill(screen, "new@example.com", "", "");
        assertNotNull(password.getEditText().getError());
        fill(screen, "new@example.com", "secret1", "secret2");
        // With a mismatched repeat, the error appears on the repeat field; String.valueOf turns a
        // missing error into "null", so the comparison fails instead of throwing.
        assertEquals("The passwords do not match.", String.valueOf(repeat.getEditText().getError()));
        // A condition that never holds makes waitFor just wait 300 ms, giving any stray request
        // time to reach the server before the state is checked for no new user.
        TestSupport.waitFor(() -> false, 300);
        assertFalse(TestSupport.request("GET", server + "admin/state", null).contains("new@example.com"));

        fill(screen, "taken@example.com", "secret1", "secret1");
        // The server refuses the taken address, and its message appears in a dialog.
        assertTrue(TestSupport.waitFor(() -> TestSupport.dialogTexts()
                .contains("A user with this e-mail address already exists."), 5000));

        fill(screen, "new@example.com", "secret1", "secret1");
        // The success screen is recognized by its username view, and the decor view is looked up
        // afresh on each poll.
        assertTrue(TestSupport.waitFor(() -> TestSupport.view(signUp.getWindow().getDecorView(), "tvSignUpSuccessUsername") != null, 5000));
        assertTrue(TestSupport.request("GET", server + "admin/state", null).contains("new@example.com"));
        assertTrue(TestSupport.texts(signUp.getWindow().getDecorView()).contains("new@example.com"));
    }

    /** The sign-up screen's button starts the SDK's login; the result it hands back signs the user up. */
    private static SignUpActivity socialSignUp(String button, Class<?> sdkActivity) throws Exception {
        TestSupport.server();
        TestSupport.grantPermissions();
        SignUpActivity signUp = TestSupport.startApp(SignUpActivity.class);
        TestSupport.view(signUp.getWindow().getDecorView(), button).performClick();
        // peek leaves the request queued, so the calling test can still take it with
        // getNextStartedActivityForResult.
        Intent started = shadowOf(signUp).peekNextStartedActivityForResult().intent;
        assertEquals(sdkActivity.getName(), started.getComponent().getClassName());
        return signUp;
    }

    private static boolean signedUp(SignUpActivity signUp, String server, String social) throws Exception {
        // All three must hold: the success view appears within 5000 ms, a shown text starts with
        // the prefix and a dash, and the server's state holds a "social" value that starts with
        // the prefix and a colon, e.g. "fauth:".
        return TestSupport.waitFor(() -> TestSupport.view(signUp.getWindow().getDecorView(), "tvSignUpSuccessUsername") != null, 5000)
                && TestSupport.texts(signUp.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(social + "-"))
                && TestSupport.request("GET", server + "admin/state", null).contains("\"social\":\"" + social + ":");
    }

    @Test
    public void facebookSignUpFromTheSdkLoginToTheSignedUpUser() throws Exception {
        SignUpActivity signUp = socialSignUp("btnSignUpFacebook", FacebookActivity.class);
        Intent started = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // The SDK's login request is read from the started intent, so the token matches its
        // application id and permissions.
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The nulls leave the remaining token fields unset: the declined and expired permissions,
        // the source and the three dates.
        AccessToken token = new AccessToken("FBTOKEN1", request.getApplicationId(), "42", request.getPermissions(),
                null, null, null, null, null, null);
        // The token result is wrapped under the SDK's result key, as its login activity would
        // return it.
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(signUp).receiveResult(started, Activity.RESULT_OK, data);
        assertTrue(signedUp(signUp, TestSupport.server(), "fauth"));
    }

    @Test
    public void googleSignUpFromTheSdkLoginToTheSignedUpUser() throws Exception {
        SignUpActivity signUp = socialSignUp("btnSignUpGoogle", SignInHubActivity.class);
        Intent started = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // The account is built from JSON with zab; its expiry, given in seconds, lies an hour
        // after now.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"7\",\"email\":\"g@example.com\",\"serverAuthCode\":\"GCODE1\","
                + "\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"obfuscatedIdentifier\":\"o7\",\"grantedScopes\":[\"email\"]}");
        // The account and a success status travel under the extra keys the sign-in result uses.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(signUp).receiveResult(started, Activity.RESULT_OK, data);
        assertTrue(signedUp(signUp, TestSupport.server(), "gauth"));
    }
}
