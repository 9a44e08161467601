package com.obrolio.storage.database.api;

import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.store.TableSource;

/**
 * Looks up the table definitions stored in one database.
 */
public interface TableService extends TableSource {

    /**
     * The table of the given company and app with the given name, or null.
     */
    Table getTableByCompanyAndAppIdAndName(String company, String appId, String name);

    /**
     * The stored id of a table named "appId_name" (the app of a replication filter), or null.
     */
    String getNativeTableIdOfApp(String tableId);

    /**
     * The stored id of a table of this database given by its id or its name, or null.
     */
    String getNativeTableId(String tableId);
}
