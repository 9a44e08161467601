// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored definition of one app table (a document of the "apptables_&lt;company&gt;_&lt;appId&gt;"
 * channel). Its id is "&lt;company&gt;__&lt;appId&gt;__&lt;name&gt;" (see CouchRegistry). {@code rights}
 * maps a role to the actions it may take; a table without rights is open to every user.
 * {@code privateEntries} limits each user to the entries he created.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Table {
    @JsonAlias("_id")
    private String id;
    private String name;
    private String appId;
    private String company;
    private boolean privateEntries;
    private Map<String, String> nameI18n = new HashMap<>();
    private List<Column> columns = new ArrayList<>();
    private Map<String, List<Action>> rights = new HashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public boolean isPrivateEntries() { return privateEntries; }
    public void setPrivateEntries(boolean privateEntries) { this.privateEntries = privateEntries; }
    public Map<String, String> getNameI18n() { return nameI18n; }
    public void setNameI18n(Map<String, String> nameI18n) { this.nameI18n = nameI18n == null ? new HashMap<>() : nameI18n; }
    public List<Column> getColumns() { return columns; }
    public void setColumns(List<Column> columns) { this.columns = columns == null ? new ArrayList<>() : columns; }
    public Map<String, List<Action>> getRights() { return rights; }
    public void setRights(Map<String, List<Action>> rights) { this.rights = rights == null ? new HashMap<>() : rights; }

    public String getNameByLocale(String localeCode) {
        return Localized.pick(nameI18n, localeCode, name);
    }

    public Column getColumnByFieldName(String field) {
        for (Column column : columns) {
            if (column.getField() != null && column.getField().equals(field)) return column;
        }
        return null;
    }

    public Column getColumnByName(String name) {
        for (Column column : columns) {
            if (column.getName() != null && column.getName().equals(name)) return column;
        }
        return null;
    }
}
