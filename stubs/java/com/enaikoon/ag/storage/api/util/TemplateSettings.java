// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.util;

import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.util.Map;

/** The table templates of the running app's configuration.xml, by table name. */
public final class TemplateSettings {
    private static Map<String, TableTemplate> templates;

    private TemplateSettings() {
    }

    /** Null clears them (no configuration loaded). */
    public static void setTemplates(Map<String, TableTemplate> templates) {
        TemplateSettings.templates = templates;
    }

    /** The template of the table with the given name, or null. */
    public static TableTemplate getTemplate(String tableName) {
        return templates == null ? null : templates.get(tableName);
    }
}
