package com.obrolio.storage.database.query.couch;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.database.query.DataService;
import com.obrolio.storage.delegates.ReplicationManager;

/**
 * The Couchbase Lite data layer: opens the databases with their views at start and indexes the
 * views of the "system" database again once replicated data (e.g. translations) arrived.
 */
public class CouchDataService implements DataService {

    private static final String TAG = "com.obrolio.storage.a.c.a.b";

    public CouchDataService() {
    }

    @Override
    public void prepare() {
        StorageHandler.getInstance().getCouchManager().open();
        Logger.log(Logger.LogGroup.DATABASE, TAG, "Databases prepared for " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
    }

    @Override
    public void refresh() {
        ReplicationManager.reindexViews(StorageHandler.getInstance().getCouchManager().openDatabase("system"));
    }
}
