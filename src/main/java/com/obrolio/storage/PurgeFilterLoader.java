/*
 * Reads purge filter definitions from configuration.xml in the running app's config directory.
 * Each purgeFilter element becomes a ConfigurationEntry with an app id, a list of native table ids
 * and a condition. getPurgeFilters rereads and reparses the file on every call, and nothing is
 * cached. Table ids from the XML are translated through StorageHandler's table service, so storage
 * must be ready before the call. Every failure yields an empty list. A missing file or a parse
 * error also shows an error dialog, except a missing file when the app id is null or contains
 * $defaultApp.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.filters.ConfigurationEntry;
import com.obrolio.utils.DialogHelper;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PurgeFilterLoader {

    /**
     * Builds a new list on each call, with entries in the document order of the purgeFilter
     * elements.
     */
    private static ArrayList<ConfigurationEntry> loadPurgeFilters() {
        ArrayList<ConfigurationEntry> purgeFilters = new ArrayList<>();
        File configurationXml = AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("configuration.xml");
        // Both a null result and a path that does not exist count as having no filters. The dialog
        // appears only when the running app id is non-null and does not contain $defaultApp.
        if (configurationXml == null || !configurationXml.exists()) {
            if(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
            } else {
                if(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null) {
                    DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxConfigurationXmlReplicationFiltersMissingConfigXml"), true, true);
                }
            }

            return purgeFilters;
        }
        try {
            DocumentBuilderFactory dbf;
            dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(configurationXml);
            doc.getDocumentElement().normalize();
            // getElementsByTagName searches the whole document, so only the first purgeFilters
            // element anywhere is used. Without one, the empty list returns without a dialog.
            NodeList purgeNodes = doc.getElementsByTagName("purgeFilters");
            Node purgeNode = purgeNodes.item(0);
            if (purgeNode == null || purgeNode.getChildNodes() == null) {
                return purgeFilters;
            }
            NodeList filters = purgeNode.getChildNodes();
            // Text and comment nodes between elements are passed over. Every element named
            // purgeFilter makes an entry, even one with no appId, tables or condition.
            for (int i = 0; i < filters.getLength(); i++) {
                Node filter = filters.item(i);
                if (filter.getNodeType() == Node.ELEMENT_NODE && filter.getNodeName().equals("purgeFilter")) {
                    ConfigurationEntry repFilter = new ConfigurationEntry();
                    NodeList filterNodes = filter.getChildNodes();
                    for (int j = 0; j < filterNodes.getLength(); j++) {

                        Node filterNode = filterNodes.item(j);
                        if (filterNode.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        Element filterElement = (Element) filterNode;
                        // Children are read in document order, so appId must come before tables to
                        // steer the lookup below. A repeated child overwrites the value set
                        // earlier.
                        if (filterElement.getNodeName().equals("appId")) {
                            String appId = filterElement.getAttribute("id");
                            repFilter.setAppId(appId);
                        } else if (filterElement.getNodeName().equals("tables")) {
                            NodeList tableNodes = filterElement.getChildNodes();
                            ArrayList<String> tempTables = new ArrayList<>();
                            // Any element under tables counts, whatever its name, and its first
                            // child's text is the table id. Example: two elements with ids A and
                            // B, where only A resolves, give a list with one native id.
                            for (int k = 0; k < tableNodes.getLength(); k++) {
                                Node tableNode = tableNodes.item(k);
                                if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
                                    // An empty table element has no child, so item(0) is null. The
                                    // exception ends parsing, an error dialog is shown and an empty
                                    // list is returned.
                                    String tableId = tableNode.getChildNodes().item(0).getNodeValue();
                                    String nativeTableId = null;
                                    if (repFilter.getAppId() != null) {
                                        // With an appId on the filter, the id is resolved by
                                        // getNativeTableIdOfApp on that app's table service.
                                        // Otherwise getNativeTableId on the running app's service
                                        // is used. A null result leaves the table out.
                                        nativeTableId = StorageHandler.getInstance().createTableService(repFilter.getAppId()).getNativeTableIdOfApp(tableId);
                                    } else {
                                        nativeTableId = StorageHandler.getInstance().createTableService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getNativeTableId(tableId);
                                    }

                                    if (nativeTableId != null) {
                                        tempTables.add(nativeTableId);
                                    }
                                }
                            }
                            repFilter.setTableIds(tempTables);
                        } else if (filterNode.getNodeName().equals("condition")) {
                            String value;
                            // Only the first child's value is taken. An empty condition element
                            // makes item(0) null, and parsing ends through the catch below, just
                            // as with an empty table element.
                            value = filterNode.getChildNodes().item(0).getNodeValue();
                            repFilter.setCondition(value);
                        }
                    }


                    purgeFilters.add(repFilter);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing drops the filters already parsed, so one bad entry leaves the caller with
            // no filters at all.
            purgeFilters.clear();
            DialogHelper.showErrorDialogWithFlags(e.toString(), true, true);
        }
        return purgeFilters;
    }


    /**
     * Each call rereads and reparses configuration.xml; no result is kept between calls.
     */
    public static ArrayList<ConfigurationEntry> getPurgeFilters() {
        return loadPurgeFilters();
    }
}
