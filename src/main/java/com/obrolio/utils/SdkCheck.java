package com.obrolio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

/**
 * Whether the launcher is the device's home app, and its set-up as home app on first run.
 */
public class SdkCheck {

    private static final String TAG = "com.obrolio.utils.SdkCheck";

    // This app is the default HOME app
    public static boolean isLauncherSet() {
        Context context = ObrolioLauncherApplication.getInstance();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Records appId as the app to start after boot and opens the system's home-app choice so
     * the user can make the launcher the device's home app.
     */
    public static void setupLauncher(String appId) {
        Context context = ObrolioLauncherApplication.getInstance();
        Preferences.putString("PREF_KEY_BOOT_APP", appId);
        Intent chooser = new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chooser.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        } else {
            Logger.log(Logger.LogGroup.OTHER, TAG, "No home settings screen to choose the launcher");
        }
    }
}
