package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obrolio.TestSupport;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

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
        TestSupport.request("PUT", server + "admin/users/taken@example.com", "{\"password\":\"secret1\"}");
        TestSupport.grantPermissions();
        SignUpActivity signUp = TestSupport.startApp(SignUpActivity.class);
        View root = signUp.getWindow().getDecorView();
        TestSupport.view(root, "btnSignUpEmail").performClick();
        View screen = signUp.getWindow().getDecorView();
        GnEditText password = TestSupport.view(screen, "etSignUpEmailPassword");
        GnEditText repeat = TestSupport.view(screen, "etSignUpEmailPasswordRepeat");
        assertNotNull(password);

        fill(screen, "new@example.com", "", "");
        assertNotNull(password.getEditText().getError());
        fill(screen, "new@example.com", "secret1", "secret2");
        assertEquals("The passwords do not match.", String.valueOf(repeat.getEditText().getError()));
        TestSupport.waitFor(() -> false, 300);
        assertTrue(!TestSupport.request("GET", server + "admin/state", null).contains("new@example.com"));

        fill(screen, "taken@example.com", "secret1", "secret1");
        assertTrue(TestSupport.waitFor(() -> TestSupport.dialogTexts()
                .contains("A user with this e-mail address already exists."), 5000));

        fill(screen, "new@example.com", "secret1", "secret1");
        assertTrue(TestSupport.waitFor(() -> TestSupport.view(signUp.getWindow().getDecorView(), "tvSignUpSuccessUsername") != null, 5000));
        assertTrue(TestSupport.request("GET", server + "admin/state", null).contains("new@example.com"));
        assertTrue(TestSupport.texts(signUp.getWindow().getDecorView()).contains("new@example.com"));
    }
}
