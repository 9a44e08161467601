// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.configurationxml;

import com.enaikoon.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;

import java.util.List;
import java.util.Map;

/** A {@code <table>} of configuration.xml: its id (the table name the app uses) and its columns. */
public class TableType {
    private final String id;
    private final String name;
    private final boolean privateEntries;
    private final Map<String, String> nameI18n;
    private final List<BaseColumnType> columns;

    public TableType(String id, String name, boolean privateEntries, Map<String, String> nameI18n, List<BaseColumnType> columns) {
        this.id = id;
        this.name = name;
        this.privateEntries = privateEntries;
        this.nameI18n = nameI18n;
        this.columns = columns;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isPrivateEntries() { return privateEntries; }
    public Map<String, String> getNameI18n() { return nameI18n; }
    public List<BaseColumnType> getColumns() { return columns; }
}
