package com.obrolio.storage.database;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.delegates.ReplicationManager;

/**
 * Brings the local databases up to date before the app's first screen: the SQLite tables are
 * created or upgraded, the Couchbase Lite databases of the running app are opened with their
 * views, and the views are indexed, so the first queries do not wait for it.
 */
public class DatabaseSync {

    private static final String TAG = "com.obrolio.storage.b.d";

    public static void sync() {
        long start = System.currentTimeMillis();
        DatabaseManager.getInstance().getDatabase();
        com.obrolio.storage.converters.DatabaseManager couchManager = StorageHandler.getInstance().getCouchManager();
        couchManager.open();
        ReplicationManager.reindexViews(couchManager.openDatabase("system"));
        for (String appId : ReplicationManager.getSyncDatabaseNames(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
            Database database = couchManager.openDatabase(appId);
            ReplicationManager.reindexViews(database);
        }
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Databases synchronized in " + (System.currentTimeMillis() - start) / 1000.0 + " s");
    }
}
