package com.obrolio.storage.database;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.Database;
import com.fasterxml.jackson.core.type.TypeReference;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.services.ReplicationService;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.DatabaseManager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Global UI state: whether writes are collected for one transaction (edit mode), and the restore
 * of the changes kept when the local databases were dropped (DatabaseManager.redeployAppsAndDropDatabase).
 */
public class Flags {

    private static final String TAG = "com.obrolio.storage.b.f";

    /**
     * The user's answer to the restore question: null while not asked or not answered.
     */
    public static Boolean restoreState;

    /**
     * True while kept changes are written back; actions wait for it.
     */
    public static boolean restoreInProgress;

    /**
     * True while writes are collected in the transaction queue instead of being stored at once;
     * null when not known yet.
     */
    public static Boolean editMode;

    public static void update(LayoutActivity activity) {
        StorageHandler handler = StorageHandler.instance;
        editMode = handler != null && handler.isDeferredWrites();
    }

    /**
     * A login screen edits nothing: writes collected before it are given up.
     */
    public static void updateForLogin(LayoutActivity activity) {
        StorageHandler handler = StorageHandler.instance;
        if (handler != null && handler.isDeferredWrites()) {
            handler.setDeferredWrites(false);
        }
        editMode = false;
    }

    public static boolean hasRestorePending(LayoutActivity activity) {
        File restoration = DatabaseManager.restorationFile(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        return restoration.exists() && restoration.length() > 0;
    }

    public static void deleteRestoration(LayoutActivity activity) {
        File restoration = DatabaseManager.restorationFile(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        if (restoration.delete()) {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "Restoration deleted: " + restoration.getName());
        }
    }

    /**
     * Writes the kept request documents back into the app's database in the background, so they
     * are pushed again, then deletes the restoration and reports the number restored to the
     * callback on the main thread.
     */
    public static void startRestore(LayoutActivity activity, ReplicationService.ResultCallback callback) {
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        File restoration = DatabaseManager.restorationFile(appId);
        restoreInProgress = true;
        new Thread(() -> {
            int restored = 0;
            try {
                List<Map<String, Object>> requests = ObrolioLauncherApplication.objectMapper.readValue(restoration,
                        new TypeReference<List<Map<String, Object>>>() {
                        });
                Database database = StorageHandler.getInstance().getCouchManager().openDatabase(appId);
                for (Map<String, Object> request : requests) {
                    if (database.getExistingDocument((String) request.get("_id")) == null) {
                        database.getDocument((String) request.get("_id")).putProperties(request);
                        restored++;
                    }
                }
                restoration.delete();
                Logger.log(Logger.LogGroup.DATABASE, TAG, restored + " requests restored for " + appId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            restoreInProgress = false;
            final int result = restored;
            new Handler(Looper.getMainLooper()).post(() -> callback.processFinish(result, "RESTORE"));
        }).start();
    }
}
