package com.obrolio.launchersupport;

import android.content.Intent;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.storage.database.UserEntity;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.Preferences;

import java.io.IOException;
import java.util.List;

/**
 * Enforces the minimum launcher version that the server states for an app
 * (AgAppAndroid.minLauncherVersion of the signed-in user, or of the last stored user before login).
 */
public class LauncherVersionCheck {

    private static final String TAG = "com.obrolio.launchersupport.LauncherVersionCheck";

    /** False when this launcher is too old for the running app; the update prompt is then shown. */
    public static boolean checkMinimumVersion(LayoutActivity activity) {
        if (isClientVersionSupported(activity, ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
            return true;
        }
        Logger.log(Logger.LogGroup.INFO, TAG, "launcher version " + DeviceInfo.appVersionCode() + " too old, asking for an update");
        activity.runOnUiThread(() -> activity.newBroadcastIntentArrived(new Intent("com.obrolio.DB_UNAUTHORIZED")));
        return false;
    }

    public static boolean isClientVersionSupported(LayoutActivity activity, String appId) {
        // getAgUser() is never null: before login it is an empty user without apps
        List<AgAppAndroid> apps = activity.getAgUser().getApplications();
        AgUserAndroid user = apps != null && !apps.isEmpty() ? activity.getAgUser() : lastStoredUser();
        if (user == null || user.getApplications() == null) {
            return true;
        }
        for (AgAppAndroid app : user.getApplications()) {
            if (appId.equals(app.getName()) && app.getMinLauncherVersion() != null) {
                return Integer.parseInt(app.getMinLauncherVersion()) <= DeviceInfo.appVersionCode();
            }
        }
        return true;
    }

    private static AgUserAndroid lastStoredUser() {
        UserEntity entity = UserRepository.getUserByUserName(Preferences.getString("lastLoggedUser", ""));
        if (entity == null || entity.getAgUserJson() == null) {
            return null;
        }
        try {
            return ObrolioLauncherApplication.objectMapper.readValue(entity.getAgUserJson(), AgUserAndroid.class);
        } catch (IOException e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "stored AG user unreadable: " + e.getMessage());
            return null;
        }
    }
}
