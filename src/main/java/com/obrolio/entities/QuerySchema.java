package com.obrolio.entities;

import com.enaikoon.ag.storage.api.forms.ViewType;
import com.enaikoon.ag.storage.couch.helpers.CouchRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One database view definition from queries.xml: its name and kind, the columns that mark the
 * documents it indexes (when no table is named), the key fields and the app and table it covers.
 */
public class QuerySchema
{
    private String viewName;
    private ViewType viewType;
    private final List<String> columns = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private String appId;
    private String tableName;

    public QuerySchema(){};

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public List<String> getColumns() {
        return columns;
    }

    public void addKey(String key) {
        keys.add(key);
    }

    public List<String> getKeys() {
        return keys;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The end of the $tableId of the table's documents ("<company>__<appId>__<table>", see
     * CouchRegistry.getTableId): "__<appId>__<table>", or "__<table>" when no app is named; null
     * when no table is named.
     */
    public String getTableIdWithoutCompany() {
        if (tableName == null) {
            return null;
        }
        String table = "__" + CouchRegistry.normalizeTableId(tableName);
        return appId == null ? table : "__" + appId + table;
    }

    /**
     * Stays the same across runs for an unchanged definition, so a stored value tells whether the
     * view must be rebuilt.
     */
    public int getHashcode() {
        return Objects.hash(viewName, viewType == null ? null : viewType.name(), columns, keys, appId, tableName);
    }
}
