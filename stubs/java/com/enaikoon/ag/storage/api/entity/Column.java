// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One column of a table: field name, data type definition id ("text", "number", "documents", ...),
 * settings ("valuesList", "decimalPlaces", "formats", "maxWidth", "maxHeight"), required and
 * unique flags, the unique-key groups it belongs to and its localized names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Column {
    private String field;
    private String name;
    private String dataTypeDefinitionId;
    private boolean required;
    private boolean unique;
    private Collection<String> uniqueKeys = new ArrayList<>();
    private Map<String, Object> settings = new HashMap<>();
    private Map<String, String> nameI18n = new HashMap<>();

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDataTypeDefinitionId() { return dataTypeDefinitionId; }
    public void setDataTypeDefinitionId(String dataTypeDefinitionId) { this.dataTypeDefinitionId = dataTypeDefinitionId; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public Collection<String> getUniqueKeys() { return uniqueKeys; }
    public void setUniqueKeys(Collection<String> uniqueKeys) { this.uniqueKeys = uniqueKeys; }
    public Map<String, Object> getSettings() { return settings; }
    public void setSettings(Map<String, Object> settings) { this.settings = settings == null ? new HashMap<>() : settings; }
    public Map<String, String> getNameI18n() { return nameI18n; }
    public void setNameI18n(Map<String, String> nameI18n) { this.nameI18n = nameI18n == null ? new HashMap<>() : nameI18n; }

    /** The name in the given language, else the plain name, else the field. */
    public String getNameByLocale(String localeCode) {
        return Localized.pick(nameI18n, localeCode, name != null ? name : field);
    }
}
