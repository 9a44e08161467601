package com.obrolio.storage.database.query.couch;

import com.enaikoon.ag.storage.api.entity.Table;
import com.obrolio.storage.database.api.TableService;

/**
 * Table lookups in one database.
 */
public class CouchTableService implements TableService {

    private final CouchTableStore tableStore;
    private final String appId;

    public CouchTableService(CouchTableStore tableStore) {
        this.tableStore = tableStore;
        this.appId = tableStore.getDatabaseName();
    }

    @Override
    public Table getTableByCompanyAndAppIdAndName(String company, String appId, String name) {
        return tableStore.getTableByCompanyAndAppIdAndName(company, appId, name);
    }

    /**
     * A table of this database's own app.
     */
    @Override
    public String getNativeTableIdOfApp(String tableId) {
        return tableStore.findTableId(tableId, appId);
    }

    /**
     * A table of any app stored in this database.
     */
    @Override
    public String getNativeTableId(String tableId) {
        return tableStore.findTableId(tableId, null);
    }
}
