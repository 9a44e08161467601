/*
 * Holds the table templates of the current app, parsed from a configuration file by the storage
 * library's ConfigurationParser and kept in a static map keyed by template name. loadTemplates
 * must run before getTemplate, getTemplates or getMimeExtensionMap return anything. Until then,
 * after reset, or after a failed load, they give null or an empty map. findTableType and
 * findColumnType work apart from that map: the first reparses the running app's configuration
 * directory on each call, and the second searches the columns of a given table type.
 */
package com.obrolio.storage;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.enaikoon.ag.storage.api.entity.Column;
import com.enaikoon.ag.storage.couch.service.generation.ConfigurationModel;
import com.enaikoon.ag.storage.couch.service.generation.ConfigurationParser;
import com.enaikoon.ag.storage.couch.service.generation.ConfigurationParserImpl;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableType;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.enaikoon.ag.storage.couch.service.generation.exception.ConfigurationParseException;
import com.enaikoon.ag.storage.couch.service.generation.exception.TemplateParseException;
import com.enaikoon.ag.storage.couch.service.generation.source.file.FileConfigurationSource;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;
import com.obrolio.utils.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableTemplateRegistry {

    /**
     * All state is static, so going through this instance or calling the static methods directly
     * reaches the same map.
     */
    private static TableTemplateRegistry INSTANCE = new TableTemplateRegistry();

    public static TableTemplateRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Null means nothing is loaded. Each loadTemplates call replaces the map rather than merging
     * into it.
     */
    private static Map<String, TableTemplate> templates = null;

    private TableTemplateRegistry() {
        templates = null;
    }


    /**
     * Forgets the templates of the app loaded before.
     */
    public static void reset() {
        templates = null;
    }

    public static void loadTemplates(Context context, File configFile) {
        // Cleared first, so a missing file or a parse failure leaves no templates of the previous
        // app behind, and getTemplate returns null.
        templates = null;
        if (configFile == null || !configFile.exists()) {
            // A null app id, or one containing $defaultApp, returns quietly without the dialog.
            if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() == null || ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
                return;
            }
            // After the dialog the missing file is not parsed.
            DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxConfigurationXmlTablesMissingConfigXml"), true, true);
            return;
        }

        ConfigurationParser configurationParser = new ConfigurationParserImpl();
        try {
            // Templates are keyed by name. When two share a name, the later one in the parsed list
            // wins.
            List<TableTemplate> parsedConfigurationTemplate = configurationParser.parseTableTemplates(configFile);
            if (templates == null) {
                templates = new HashMap<>();
            }
            for (TableTemplate tt : parsedConfigurationTemplate) {
                templates.put(tt.getName(), tt);
            }
        } catch (TemplateParseException exception) {
            exception.printStackTrace();
            DialogHelper.showErrorDialogWithFlags(exception.toString(), true, true);
        }

    }

    /**
     * Parses the whole configuration of the running app's config directory on every call, without
     * using the loaded templates. Returns the table whose id equals tableName, or null when
     * nothing matches, the model is null or parsing throws.
     */
    static TableType findTableType(final String tableName) {

        ConfigurationParser configurationParser = new ConfigurationParserImpl();
        try {
            ConfigurationModel configurationModel = configurationParser.parseConfiguration(new FileConfigurationSource(AppFiles.INSTANCE.getAppConfigDirectory()), false);
            if (configurationModel == null) {
                return null;
            }
            for (TableType tt : configurationModel.getConfiguration().getTables()) {
                if (tt.getId().equals(tableName)) {
                    return tt;
                }
            }
        } catch (ConfigurationParseException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Linear search by column id that returns the first match or null. tableType must not be null,
     * since its columns are read directly.
     */
    static BaseColumnType findColumnType(final TableType tableType, final String column) {
        for (BaseColumnType bct : tableType.getColumns()) {
            if (bct.getId().equals(column)) {
                return bct;
            }
        }
        return null;
    }

    /**
     * Returns the live static map, not a copy. It is null before a successful load.
     */
    public static Map<String, TableTemplate> getTemplates() {
        return templates;
    }

    /**
     * Returns null both when nothing is loaded and when tableId has no template.
     */
    public static TableTemplate getTemplate(String tableId) {
        if (templates != null) {
            return templates.get(tableId);
        }
        return null;
    }


    // maps each mime type allowed by a document column to its file extension
    public static Map<String, List<String>> getMimeExtensionMap() {
        // Rebuilt on every call, and empty when no templates are loaded.
        Map<String, List<String>> mimeExtensionMap = new HashMap<>();
        Map<String, TableTemplate> map = getTemplates();
        if (map != null) {
            for (TableTemplate template : map.values()) {
                for (Column column : template.getColumns()) {
                    if ("documents".equals(column.getDataTypeDefinitionId())) {
                        // Only columns whose data type id is documents and whose formats setting
                        // is a non-empty list contribute.
                        ArrayList<String> formats = (ArrayList<String>)column.getSettings().get("formats");
                        if (formats == null || formats.size() <= 0) {
                            continue;
                        }
                        for (String mime : formats) {

                                // MimeTypeMap is asked first, and the switch covers a few types it
                                // may not know. Example: text/csv with no MimeTypeMap entry maps
                                // to a list holding only csv.
                                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                            if (ext == null) {    // fallback for types MimeTypeMap does not know
                                switch (mime) {
                                    case "message/rfc822":
                                        ext = "eml";
                                        break;
                                    case "application/x-gzip":
                                        ext = "gz";
                                        break;
                                    case "application/x-bzip":
                                        ext = "bz";
                                        break;
                                    case "application/x-bzip2":
                                        ext = "bz2";
                                        break;
                                    case "text/csv":
                                        ext = "csv";
                                        break;
                                }
                            }
                                // A type unknown to both lookups is left out of the map. The same
                                // type in several columns is put again with the same single
                                // extension.
                                if (ext != null) {
                                    List<String> list = new ArrayList<String>();
                                    list.add(ext);
                                    mimeExtensionMap.put(mime, list);
                                }

                        }
                    }
                }
            }
        }
        return mimeExtensionMap;
    }
}
