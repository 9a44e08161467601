/*
 * Sends a password-reset request for a login name to the SSO server in the background and passes
 * the parsed reply to the shared result callback. doInBackground builds a JSON body holding only
 * the username, posts it, and maps the response body onto SsoUser. onPostExecute forwards that
 * object, or null after an I/O or parsing failure, to processFinish. The tag sent with it lets the
 * callback tell this reply apart from others.
 */
package com.obrolio.services.http;

import android.os.AsyncTask;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;
import com.obrolio.services.ReplicationService;

import java.io.IOException;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the SSO server to send a password-reset mail for the entered user name. The answer
 * (code "0" on success) goes to the callback tagged "CALLBACK_RESET_SSO_PW".
 */
public class ResetPasswordTask extends AsyncTask<LoginData, Void, SsoUser> {

    private static final String TAG = "com.obrolio.services.http.ResetPasswordTask";

    private final ReplicationService.ResultCallback callback;

    public ResetPasswordTask(ReplicationService.ResultCallback callback, int orientation) {
        this.callback = callback;
    }

    @Override
    protected SsoUser doInBackground(LoginData... loginData) {
        try {
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(
                    Collections.singletonMap("username", loginData[0].getUsername().toLowerCase().trim()));
            Request request = new Request.Builder()
                    .addHeader("Accept", "application/json")
                    .url(ServerEndpoints.getSsoUrl("reset_password.json"))
                    .post(RequestBody.create(json, MediaType.get("application/json")))
                    .build();
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                // The body is parsed whatever the status code. A body that is not JSON raises a
                // Jackson exception, which is an IOException, so the catch below turns it into
                // null.
                return ObrolioLauncherApplication.objectMapper.readValue(response.body().string(), SsoUser.class);
            }
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "password reset failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(SsoUser user) {
        callback.processFinish(user, "CALLBACK_RESET_SSO_PW");
    }
}
