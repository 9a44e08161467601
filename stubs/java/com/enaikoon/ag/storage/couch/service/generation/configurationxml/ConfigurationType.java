// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.configurationxml;

import java.util.List;

/** The parsed configuration.xml of an app: its tables. */
public class ConfigurationType {
    private final List<TableType> tables;

    public ConfigurationType(List<TableType> tables) {
        this.tables = tables;
    }

    public List<TableType> getTables() { return tables; }
}
