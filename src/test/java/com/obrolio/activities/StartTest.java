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
}
