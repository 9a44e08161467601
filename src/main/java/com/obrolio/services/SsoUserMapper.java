/*
 * Both login methods put their fields into a map and share post, which looks up the SSO URL for
 * the given endpoint key, sends the map as a JSON body and lets Jackson write the answer's fields
 * into the caller's SsoUser. That same object is returned on success and null on failure, so
 * callers check for null before reading it.
 */
package com.obrolio.services;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.logging.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous SSO login (call it off the main thread): posts the credentials or the NFC id and
 * fills the given SsoUser from the answer (ticket, user, code, error). Returns null when the
 * server cannot be reached or answers with something other than an SSO user.
 */
public class SsoUserMapper {

    public static final String ERROR_FAIL_VALUE = "fail";
    public static final Long NULL_USER_ID = 0L;

    private static final String TAG = "com.obrolio.services.SsoUserMapper";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static SsoUser loginJson(SsoUser target, LoginData loginData) {
        Map<String, String> body = new HashMap<>();
        body.put("username", loginData.getUsername());
        body.put("password", loginData.getPassword());
        return post("login.json", body, target);
    }

    public static SsoUser loginNfc(SsoUser target, LoginData loginData) {
        Map<String, String> body = new HashMap<>();
        body.put("nfc", loginData.getNfc());
        return post("login_nfc.json", body, target);
    }

    private static SsoUser post(String key, Map<String, String> body, SsoUser target) {
        String url = ServerEndpoints.getSsoUrl(key);
        if (url == null) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "No SSO server set");
            return null;
        }
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .post(RequestBody.create(JSON_MEDIA_TYPE, ObrolioLauncherApplication.objectMapper.writeValueAsString(body)))
                    .build();
            // Try-with-resources closes the response and its body on every path, including a parse
            // failure.
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                Logger.log(Logger.LogGroup.CONNECTION, TAG, key + " answered " + response.code());
                // The body is parsed whatever the status code, so an error answer still fills the
                // fields it carries, such as the error; fields absent from the answer keep the
                // values target already had.
                return ObrolioLauncherApplication.objectMapper.readerForUpdating(target).readValue(response.body().string());
            }
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, key + " failed: " + e.getMessage());
            return null;
        }
    }
}
