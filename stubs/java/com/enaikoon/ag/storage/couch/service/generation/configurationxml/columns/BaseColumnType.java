// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@code <column>} of a table in configuration.xml: its id (the entry field), the name of its
 * text resource, its data type id and rules, and its settings.
 */
public class BaseColumnType {
    private final String id;
    private final String name;
    private final String type;
    private final boolean required;
    private final boolean unique;
    private final List<String> uniqueKeys;
    private final Map<String, Object> settings;
    private final Map<String, String> nameI18n;

    public BaseColumnType(String id, String name, String type, boolean required, boolean unique, List<String> uniqueKeys,
                          Map<String, Object> settings, Map<String, String> nameI18n) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.required = required;
        this.unique = unique;
        this.uniqueKeys = uniqueKeys;
        this.settings = settings;
        this.nameI18n = nameI18n;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
    public boolean isRequired() { return required; }
    public boolean isUnique() { return unique; }
    public List<String> getUniqueKeys() { return uniqueKeys; }
    public Map<String, Object> getSettings() { return new HashMap<>(settings); }
    public Map<String, String> getNameI18n() { return new HashMap<>(nameI18n); }
}
