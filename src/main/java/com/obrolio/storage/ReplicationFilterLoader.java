/*
 * Reads replication filter definitions from configuration.xml in the config directory of the app
 * whose id is passed in. Each replicationFilter element becomes a ConfigurationEntry holding an
 * optional id attribute, an app id, native table ids and a condition. getReplicationFilters parses
 * the file anew on every call. Table ids are translated through StorageHandler's table service
 * unless the caller asks to skip table names, which also skips those lookups. No path shows a
 * dialog: a missing file or section gives an empty list, and a parse failure keeps the filters
 * read before it.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppFiles;
import com.obrolio.storage.filters.ConfigurationEntry;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReplicationFilterLoader {

    /**
     * appId selects the configuration directory. It is also the fallback app for table lookups
     * when a filter has no appId of its own.
     */
    private static ArrayList<ConfigurationEntry> loadReplicationFilters(String appId, boolean skipLoadingTableNames) {
        ArrayList<ConfigurationEntry> replicationFilters = new ArrayList<>();
        File configurationXml = AppFiles.INSTANCE.getAppConfigDirectory(new ObrolioApp(appId)).resolveChild("configuration.xml");
        // Whatever the running app id is, a null or missing file just gives an empty list, with no
        // dialog.
        if (configurationXml == null || !configurationXml.exists()) {

            if(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().contains("$defaultApp")) {
            }

            return replicationFilters;
        }
        try {
            DocumentBuilderFactory dbf;
            dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(configurationXml);
            doc.getDocumentElement().normalize();
            // Only the first replicationFilters element in the whole document is read.
            NodeList filterNodes = doc.getElementsByTagName("replicationFilters");
            Node filterNode = filterNodes.item(0);
            if (filterNode == null || filterNode.getChildNodes() == null) {
                return replicationFilters;
            }
            NodeList filters = filterNode.getChildNodes();
            for (int i = 0; i < filters.getLength(); i++) {
                Node filter = filters.item(i);
                // Each element child named replicationFilter makes an entry, even one without
                // children.
                if (filter.getNodeType() == Node.ELEMENT_NODE && filter.getNodeName().equals("replicationFilter")) {
                    ConfigurationEntry repFilter = new ConfigurationEntry();
                    // The id attribute is optional; when it is absent, setId is not called.
                    if(filter.getAttributes() != null && filter.getAttributes().getNamedItem("id") != null) {
                        repFilter.setId(filter.getAttributes().getNamedItem("id").getNodeValue());
                    }
                    NodeList filterNodes2 = filter.getChildNodes();
                    for (int j = 0; j < filterNodes2.getLength(); j++) {

                        Node filterNode2 = filterNodes2.item(j);
                        if (filterNode2.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        Element filterElement = (Element) filterNode2;
                        // Children are read in document order, and a repeated child overwrites the
                        // earlier value.
                        if (filterElement.getNodeName().equals("appId")) {
                            String filterAppId = filterElement.getAttribute("id");
                            repFilter.setAppId(filterAppId);
                        } else if (filterElement.getNodeName().equals("tables")) {
                            // When table names are skipped, setTableIds is never called, so the
                            // entry keeps whatever tables it was created with.
                            if (!skipLoadingTableNames) {
                                NodeList tableNodes = filterElement.getChildNodes();
                                ArrayList<String> tempTables = new ArrayList<>();
                                for (int k = 0; k < tableNodes.getLength(); k++) {
                                    Node tableNode = tableNodes.item(k);
                                    if (tableNode.getNodeType() == Node.ELEMENT_NODE) {
                                        // Any element under tables counts, whatever its name, and
                                        // its first child's text is the table id. An empty element
                                        // makes item(0) null, and parsing ends through the catch.
                                        String tableId = tableNode.getChildNodes().item(0).getNodeValue();
                                        String nativeTableId = null;
                                        // appId must precede tables inside a filter. Otherwise ids
                                        // resolve against the requested app's tables.
                                        if (repFilter.getAppId() != null) {
                                            nativeTableId = StorageHandler.getInstance().createTableService(repFilter.getAppId()).getNativeTableIdOfApp(tableId);
                                        } else {
                                            nativeTableId = StorageHandler.getInstance().createTableService(appId).getNativeTableId(tableId);
                                        }

                                        // Ids the table service returns as null are left out, so
                                        // the list can be shorter than the XML. For example, three
                                        // table elements with one unknown id give two native ids.
                                        if (nativeTableId != null) {
                                            tempTables.add(nativeTableId);
                                        }
                                    }
                                }
                                repFilter.setTableIds(tempTables);
                            }
                        } else if (filterNode2.getNodeName().equals("condition")) {
                            String value;
                            // An empty condition element makes item(0) null. The exception ends
                            // the loop, and this entry is not added.
                            value = filterNode2.getChildNodes().item(0).getNodeValue();
                            repFilter.setCondition(value);
                        }
                    }


                    // An entry is added only after all its children were read, so a failure midway
                    // never leaves a half-built entry in the list.
                    replicationFilters.add(repFilter);
                }
            }

        } catch (Exception e) {
            // The list is not cleared here, so entries parsed before the failure are returned. For
            // example, with three filters and a broken second one, the caller gets only the first.
            e.printStackTrace();
        }
        return replicationFilters;
    }


    /**
     * Each call rereads configuration.xml for the given app; nothing is cached.
     */
    public static ArrayList<ConfigurationEntry> getReplicationFilters(String appId, boolean skipLoadingTableNames) {
        return loadReplicationFilters(appId, skipLoadingTableNames);
    }
}
