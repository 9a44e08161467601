/*
 * Sends the user's EULA decision to the SSO server as a JSON POST and records acceptance locally
 * on success. sendConfirmation resolves the endpoint URL, serialises an EULAQuery with the
 * application's shared ObjectMapper, and enqueues the request on the application's OkHttp client.
 * The method therefore returns before the server replies. The callbacks run on an OkHttp worker
 * thread, and only a 200 response to an accepting decision writes the "accepted" preference for
 * the app key.
 */
package com.obrolio.services;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;
import com.obrolio.utils.Preferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Centralized sending EULA confirmation to server
 */
public class EulaConfirmation {
    private static final String TAG = "com.obrolio.services.g";

    /**
     * Content type of the request body: JSON encoded as UTF-8.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");



    /**
     * Sending EULA confirmation to server
     * @param appKey definition key/signature
     * @param userId user id
     * @param userToken security token/parameter for connecting to API
     * @param alreadyConfirmed confirmation decision
     */
    public static void sendConfirmation(final String appKey, long userId,
                                        final String userToken, final boolean alreadyConfirmed) {
        String apiPath = ServerEndpoints.getSsoUrl("save_eula.json");
        // Without an endpoint, nothing is sent and no preference changes; the abort is only
        // logged.
        if (apiPath == null) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "Api path is null. Aborting");
            return;
        }

        EULAQuery model = new EULAQuery(alreadyConfirmed);

        String json = null;
        try {
            json = ObrolioLauncherApplication.objectMapper.writeValueAsString(model);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.log(Logger.LogGroup.CONNECTION, TAG, "EULA confirmation started for user: " +
                userId + " , with decision: " + alreadyConfirmed);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);


        // build request
        Request request = new Request.Builder()
                .url(apiPath)
                .addHeader("Authorization", userToken)
                .post(body)
                .build();

        // execute request
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(Logger.LogGroup.CONNECTION, TAG,
                        "EULA confirmation request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.log(Logger.LogGroup.CONNECTION, TAG,
                        "EULA confirmation response: " + response.code());
                // A declined decision or any non-200 status leaves the preference untouched, so a
                // decline never clears an earlier acceptance.
                if (response.code() == 200 && alreadyConfirmed) {
                    Preferences.putString("xyml" + appKey, "accepted");
                }
                // Closing the response frees its connection for reuse; onFailure has no response
                // to close.
                response.close();
            }
        });
    }

}
