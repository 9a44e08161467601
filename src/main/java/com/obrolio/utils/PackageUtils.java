package com.obrolio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.documentfile.provider.DocumentFile;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppFiles;
import com.obrolio.files.StorageFolders;
import com.obrolio.logging.Logger;
import com.obrolio.storage.database.DatabaseManager;

import org.apache.commons.io.FileUtils;

import java.io.IOException;

/**
 * The build flavour and the Android packages of apps: an app "<appId>" may also ship as its own
 * APK "com.obrolio.<appId>".
 */
public class PackageUtils {

    private static final String TAG = "com.obrolio.utils.PackageUtils";

    private static final String LAUNCHER_PACKAGE = "com.obrolio";

    // The launcher build runs many apps; a single-app build has a package of its own.
    public static boolean isLauncherBuild() {
        return LAUNCHER_PACKAGE.equals(ObrolioLauncherApplication.getInstance().getPackageName());
    }

    public static boolean isAtLeastApi(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static String packageNameFor(String appId) {
        return LAUNCHER_PACKAGE + "." + appId;
    }

    // Whether the app's own APK is installed
    public static boolean isAppInstalled(Context context, String appId) {
        return appId != null && isPackageInstalled(context, packageNameFor(appId));
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getInstalledVersionCode(context, packageName) != -1;
    }

    // The installed version code of packageName, -1 when it is not installed
    public static long getInstalledVersionCode(Context context, String packageName) {
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    // Starts the app's own APK with extras
    public static void startApp(Context context, String appId, Bundle extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageNameFor(appId));
        if (intent == null) {
            Logger.log(Logger.LogGroup.OTHER, TAG, "No launch intent for app " + appId);
            return;
        }
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.log(Logger.LogGroup.OTHER, TAG, "No launch intent for package " + packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Removes what the launcher keeps about an app apart from its files: its stored names, its
     * user-app records and its last user.
     */
    public static void removeApp(String appId) {
        if (appId == null) {
            return;
        }
        DatabaseManager.getInstance().getDatabase().delete("applicationNames", "appId=?", new String[]{appId});
        DatabaseManager.getInstance().getDatabase().delete("userApps", "appId=?", new String[]{appId});
        Preferences.remove("auid" + appId);
    }

    // An app delivered as an APK file rather than a configuration set
    public static boolean isLocalApk(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".apk");
    }

    // Deletes the app's deployed folder
    public static void removeAppFiles(String appName) {
        try {
            FileUtils.deleteDirectory(AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(appName)));
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
    }

    // Deletes the app's downloaded APK files ("<appName>_<version>_.apk") and its folder
    public static void removeApkPackage(String appName) {
        for (DocumentFile file : StorageFolders.INSTANCE.getDownloadsFolder().listFiles()) {
            String name = file.getName();
            if (name != null && name.startsWith(appName + "_") && name.endsWith(".apk")) {
                // the version holds no "_", so the files of an app "<appName>_x" stay
                if (name.substring(appName.length() + 1).matches("[^_]*_(-\\d+)?\\.apk")) {
                    file.delete();
                }
            }
        }
        removeAppFiles(appName);
    }

    // Asks the user to uninstall packageName
    public static void uninstallPackage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Encodes text for one URL path segment
    public static String encodePath(String text) {
        return Uri.encode(text);
    }
}
