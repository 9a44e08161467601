/*
 * Reads table definitions through a view whose rows are keyed [company, appId, name] with the
 * table document as the row's document. Lookups by that key go through the static
 * DatabaseManager.tables cache, which every store instance shares. Lookups by id read the document
 * directly without the cache. findTableId scans every row of the view. Each query first ensures
 * the view exists in this store's database.
 */
package com.obrolio.storage.database.query.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.store.TableStore;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.utils.Constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The table definitions ("$type": "table" documents) replicated into one database. Tables found
 * by company, app and name are kept in DatabaseManager.tables.
 */
public class CouchTableStore implements TableStore {

    private static final String TABLES_VIEW = Constants.DESIGN_DOC_GENERAL + "/by_company_and_app_id_and_name";

    private final String databaseName;
    private final DatabaseManager databaseManager;

    public CouchTableStore(String databaseName, DatabaseManager databaseManager) {
        this.databaseName = databaseName;
        this.databaseManager = databaseManager;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public com.couchbase.lite.Database getDatabase() {
        return databaseManager.openDatabase(databaseName);
    }

    @Override
    public Table getTableByCompanyAndAppIdAndName(String company, String appId, String name) {
        // The key does not include the database name, so equal company, app and name in two
        // databases share one cache entry. Null parts appear as "null", e.g. "c|null|orders".
        String cacheKey = company + "|" + appId + "|" + name;
        Table table = DatabaseManager.tables.get(cacheKey);
        // Only found tables are cached. A table that is not found queries the view again on every
        // call.
        if (table != null) {
            return table;
        }
        List<Object> key = Arrays.asList(company, appId, name);
        // The exact key [company, appId, name] is looked up. The first row whose document converts
        // to a Table is cached and returned.
        for (QueryRow row : runTablesView(Collections.singletonList(key))) {
            table = toTable(row.getDocument());
            if (table != null) {
                DatabaseManager.tables.put(cacheKey, table);
                return table;
            }
        }
        return null;
    }

    @Override
    public Table getTableById(String tableId) {
        // Reads the document under the table id itself with no cache. A missing document gives
        // null through toTable.
        return toTable(databaseManager.openDatabase(databaseName).getExistingDocument(tableId));
    }

    /**
     * The id of the stored table whose id or name is the given one, of the given app (any app
     * when null); null when there is none.
     */
    public String findTableId(String tableIdOrName, String appId) {
        // Null keys return every row, scanned in view order. Each key must be a list with the app
        // at index 1 and the name at index 2. Example: "orders" with app "a1" matches a row keyed
        // [c, "a1", "orders"], or the row whose document id is "orders", and returns that document
        // id.
        for (QueryRow row : runTablesView(null)) {
            List<?> key = (List<?>) row.getKey();
            if ((appId == null || appId.equals(key.get(1)))
                    && (tableIdOrName.equals(key.get(2)) || tableIdOrName.equals(row.getDocumentId()))) {
                return row.getDocumentId();
            }
        }
        return null;
    }

    private Iterable<QueryRow> runTablesView(List<Object> keys) {
        // The view is ensured before every query, so callers never have to set it up themselves.
        databaseManager.ensureViewExists(databaseName, TABLES_VIEW);
        Query query = databaseManager.openDatabase(databaseName).getView(TABLES_VIEW).createQuery();
        // Reduce is skipped, so each row stands for one document and carries its document id.
        query.setMapOnly(true);
        if (keys != null) {
            query.setKeys(keys);
        }
        try {
            return query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    private static Table toTable(Document document) {
        // A missing document or one without properties gives null rather than an empty Table.
        if (document == null || document.getProperties() == null) {
            return null;
        }
        return ObrolioLauncherApplication.objectMapper.convertValue(document.getProperties(), Table.class);
    }
}
