package com.obrolio.utils;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger;
import com.obrolio.services.SsoUserMapper;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.database.UserEntity;
import com.obrolio.storage.database.UserRepository;

import java.util.ArrayList;
import java.util.Map;

/**
 * The logins kept in the local user table and the user's apps, for background re-login and
 * app updates.
 */
public class LoginDataUtils {

    private static final String TAG = "com.obrolio.utils.LoginDataUtils";

    // Every stored login; a user without NFC tag gets "" as its NFC value.
    public static ArrayList<LoginData> getAll() {
        ArrayList<LoginData> logins = new ArrayList<>();
        for (UserEntity user : UserRepository.getAllUsers()) {
            logins.add(new LoginData(user.getUserName(), user.getPassword(), user.getNfc() != null ? user.getNfc() : ""));
        }
        return logins;
    }

    /**
     * Stores the refreshed SSO user (its ticket) in the user's row; a failed refresh (error "fail"
     * or no ticket) leaves the row as it is.
     */
    public static void saveLoginData(SsoUser ssoUser) {
        if (SsoUserMapper.ERROR_FAIL_VALUE.equals(ssoUser.getError()) || ssoUser.getTicket() == null || ssoUser.getUserId() == null) {
            Logger.log(Logger.LogGroup.CONNECTION, TAG, "Login refresh failed for " + ssoUser.getUserName() + ": " + ssoUser.getError());
            return;
        }
        try {
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(ssoUser);
            UserRepository.updateUser(ssoUser.getUserId().toString(), ssoUser.getUserName(), null, null, json, null);
        } catch (JsonProcessingException e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Before a newer version of app is deployed: pulls its configuration set (once it arrives,
     * UpdateAppAlarmReceiver offers it through the update dialog) and stores its display names per
     * language, so the update dialog can name it.
     */
    @SuppressWarnings("unchecked")
    public static void prepareAppUpdate(AgAppAndroid app) {
        StorageHandler.getInstance().getSyncManager().startConfigurationUpdatePull(app.getName());
        if (!(app.getDisplayNameI18n() instanceof Map)) {
            return;
        }
        Map<Object, Object> names = (Map<Object, Object>) app.getDisplayNameI18n();
        for (Map.Entry<Object, Object> entry : names.entrySet()) {
            String language = (String) entry.getKey();
            if (UserRepository.applicationNameExists(app.getName(), language)) {
                UserRepository.updateApplicationName(app.getName(), language, (String) entry.getValue());
            } else {
                UserRepository.insertApplicationName(app.getName(), language, (String) entry.getValue());
            }
        }
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Prepared update of " + app.getName() + " to version " + app.getVersion());
    }

    // The user's app with this id, or null
    public static AgAppAndroid findApp(AgUserAndroid user, String appId) {
        if (user == null || user.getApplications() == null) {
            return null;
        }
        for (AgAppAndroid app : user.getApplications()) {
            if (app.getName().equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
