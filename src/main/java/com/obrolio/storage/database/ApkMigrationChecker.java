package com.obrolio.storage.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.logging.Logger;

/**
 * Records in the local "userApps" table, per user and app, whether the app is delivered as its own
 * APK (1) or as a zip for the launcher (0).
 */
public class ApkMigrationChecker {

    private static final String TAG = "com.obrolio.storage.b.a";

    public static final ApkMigrationChecker instance = new ApkMigrationChecker();

    /**
     * True when the app was recorded as an APK app, so the launcher hands it over to its own APK.
     */
    public static boolean shouldMigrate(String appId) {
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(
                    "SELECT isApk FROM userApps WHERE appId=? AND isApk=1", new String[]{appId});
            boolean result = cursor.getCount() > 0;
            cursor.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return false;
    }

    /**
     * True once the delivery of the app was recorded for the user at an online login; until then
     * the user may not log in offline.
     */
    public boolean hasMigrated(String userId, String appId) {
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(
                    "SELECT isApk FROM userApps WHERE userId=? AND appId=?", new String[]{userId, appId});
            boolean result = cursor.getCount() > 0;
            cursor.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return false;
    }

    public void saveApkFlag(String userId, String appId, int isApk) {
        try {
            ContentValues values = new ContentValues();
            values.put("isApk", isApk);
            int updated = DatabaseManager.getInstance().getDatabase().update("userApps", values,
                    "userId=? AND appId=?", new String[]{userId, appId});
            if (updated == 0) {
                values.put("userId", userId);
                values.put("appId", appId);
                DatabaseManager.getInstance().getDatabase().insert("userApps", null, values);
            }
            Logger.log(Logger.LogGroup.DATABASE, TAG, "App " + appId + " of user " + userId + " recorded as " + (isApk == 1 ? "apk" : "zip"));
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
    }
}
