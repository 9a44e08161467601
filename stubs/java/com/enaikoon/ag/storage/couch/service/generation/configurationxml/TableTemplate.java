// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.configurationxml;

import com.enaikoon.ag.storage.api.entity.Column;

import java.util.ArrayList;
import java.util.List;

/** The columns of one table as configuration.xml defines them, keyed by the table's name. */
public class TableTemplate {
    private String name;
    private List<Column> columns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Column> getColumns() { return columns; }
    public void setColumns(List<Column> columns) { this.columns = columns; }

    public Column getColumnByFieldName(String field) {
        for (Column column : columns) {
            if (column.getField() != null && column.getField().equals(field)) return column;
        }
        return null;
    }
}
