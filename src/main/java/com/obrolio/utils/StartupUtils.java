/*
 * Startup helpers around the static DatabaseManager.tables cache: loadUserTables fills it through
 * StorageHandler.getTable only when it is empty, clearCachedEntries empties it so the next load
 * runs again, and registerDefaults builds default objects and initializes the sync and couch
 * registries.
 */
package com.obrolio.utils;

import android.content.Context;

import com.enaikoon.ag.storage.api.client.sync.registry.SyncRegistry;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.couch.helpers.CouchRegistry;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.QuerySchema;
import com.obrolio.storage.QueriesLoader;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.DatabaseManager;

import java.util.Map;

/**
 * Class which loads the default application's data.
 */
public class StartupUtils
{
    /**
     * The context must be a LayoutActivity; loading needs a non-null user with a non-empty
     * company, and each query key from QueriesLoader is passed to getTable, whose result is not
     * kept.
     */
    public static void loadUserTables(Context context, StorageHandler handler)
    {
        if (DatabaseManager.tables.size() == 0)
        {
            AgUserAndroid user = ((LayoutActivity) context).getAgUser();
            if (user != null)
            {
                if (user.getCompany() != null && !user.getCompany().equals(""))
                {
                    Map<String, QuerySchema> queries = QueriesLoader.loadQueries();
                    if (queries != null)
                    {
                        for (String key : queries.keySet())
                        {
                            handler.getTable(key);
                        }
                    }
                }
            }
        }
    }

    public static void clearCachedEntries()
    {
        DatabaseManager.tables.clear();
    }

    public static void registerDefaults()
    {
        // The three instances are created and dropped; only their constructors' effects remain.
        new TreeNode();
        new Constants();
        new TableBootstrap();

        SyncRegistry.initialize("");
        CouchRegistry.initialize("");
    }
}
