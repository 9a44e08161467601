// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation;

import com.enaikoon.ag.storage.api.entity.Column;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableType;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.enaikoon.ag.storage.couch.service.generation.exception.ConfigurationParseException;
import com.enaikoon.ag.storage.couch.service.generation.exception.TemplateParseException;
import com.enaikoon.ag.storage.couch.service.generation.source.ConfigurationSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the tables of configuration.xml (the same file holds the replicationFilters and
 * purgeFilters that the app reads itself):
 * <pre>
 * &lt;tables&gt;
 *   &lt;table id="orders" name="orders" private="false"&gt;
 *     &lt;name lang="de"&gt;Aufträge&lt;/name&gt;
 *     &lt;column id="title" name="orderTitle" type="text" required="true" unique="true" uniqueKeys="k1,k2" decimalPlaces="2"&gt;
 *       &lt;name lang="de"&gt;Titel&lt;/name&gt;
 *       &lt;format&gt;application/pdf&lt;/format&gt;                       (settings "formats")
 *       &lt;value key="open"&gt;&lt;label lang="de"&gt;Offen&lt;/label&gt;&lt;/value&gt;  (settings "valuesList")
 *       &lt;setting name="maxWidth"&gt;1024&lt;/setting&gt;                 (any other setting; whole numbers as Integer)
 *     &lt;/column&gt;
 *   &lt;/table&gt;
 * &lt;/tables&gt;
 * </pre>
 * A name attribute defaults to the id; type defaults to "text".
 */
public class ConfigurationParserImpl implements ConfigurationParser {
    /**
     * Parses configuration.xml with the JDK DOM parser into table and column types, reading only
     * the direct "table" and "column" children of the first "tables" element found anywhere below
     * the root. parseConfiguration opens the file through the source and wraps any read or parse
     * failure in ConfigurationParseException, passing its own missing-file error through
     * unchanged; ids are checked only when validate is set. parseTableTemplates reads a plain file
     * and turns each table into a template named by its id, with its columns built by toColumn. A
     * column's settings are filled in order: decimalPlaces, the format list, the value labels in
     * document order, then the named settings. A later setting with the same name overwrites the
     * earlier value, and only whole numbers of one to nine digits, optionally negative, become
     * Integer. Empty entries of uniqueKeys are dropped.
     */
    public static final String CONFIGURATION_XML = "configuration.xml";

    @Override
    public List<TableTemplate> parseTableTemplates(File configurationXml) throws TemplateParseException {
        try (InputStream in = new FileInputStream(configurationXml)) {
            List<TableTemplate> templates = new ArrayList<>();
            for (TableType table : parse(in).getTables()) {
                TableTemplate template = new TableTemplate();
                template.setName(table.getId());
                List<Column> columns = new ArrayList<>();
                for (BaseColumnType type : table.getColumns()) {
                    columns.add(toColumn(type));
                }
                template.setColumns(columns);
                templates.add(template);
            }
            return templates;
        } catch (Exception e) {
            throw new TemplateParseException("Cannot parse table templates of " + configurationXml, e);
        }
    }

    @Override
    public ConfigurationModel parseConfiguration(ConfigurationSource source, boolean validate) throws ConfigurationParseException {
        ConfigurationType configuration;
        try (InputStream in = source.open(CONFIGURATION_XML)) {
            if (in == null) throw new ConfigurationParseException(CONFIGURATION_XML + " is missing", null);
            configuration = parse(in);
        } catch (ConfigurationParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationParseException("Cannot parse " + CONFIGURATION_XML, e);
        }
        if (validate) validate(configuration);
        return new ConfigurationModel(configuration);
    }

    private static void validate(ConfigurationType configuration) throws ConfigurationParseException {
        Set<String> tableIds = new HashSet<>();
        for (TableType table : configuration.getTables()) {
            if (table.getId().isEmpty() || !tableIds.add(table.getId())) {
                throw new ConfigurationParseException("Missing or repeated table id: '" + table.getId() + "'", null);
            }
            Set<String> columnIds = new HashSet<>();
            for (BaseColumnType column : table.getColumns()) {
                if (column.getId().isEmpty() || !columnIds.add(column.getId())) {
                    throw new ConfigurationParseException("Missing or repeated column id in table " + table.getId() + ": '" + column.getId() + "'", null);
                }
            }
        }
    }

    private static Column toColumn(BaseColumnType type) {
        Column column = new Column();
        column.setField(type.getId());
        column.setName(type.getName());
        column.setDataTypeDefinitionId(type.getType());
        column.setRequired(type.isRequired());
        column.setUnique(type.isUnique());
        column.setUniqueKeys(type.getUniqueKeys());
        column.setSettings(type.getSettings());
        column.setNameI18n(type.getNameI18n());
        return column;
    }

    private static ConfigurationType parse(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        List<TableType> tables = new ArrayList<>();
        NodeList tablesNodes = root.getElementsByTagName("tables");
        if (tablesNodes.getLength() > 0) {
            for (Element table : children((Element) tablesNodes.item(0), "table")) {
                List<BaseColumnType> columns = new ArrayList<>();
                for (Element column : children(table, "column")) {
                    columns.add(parseColumn(column));
                }
                String id = table.getAttribute("id");
                tables.add(new TableType(id, attribute(table, "name", id), Boolean.parseBoolean(table.getAttribute("private")),
                        names(table), columns));
            }
        }
        return new ConfigurationType(tables);
    }

    private static BaseColumnType parseColumn(Element column) {
        String id = column.getAttribute("id");
        Map<String, Object> settings = new HashMap<>();
        if (column.hasAttribute("decimalPlaces")) {
            settings.put("decimalPlaces", Integer.valueOf(column.getAttribute("decimalPlaces").trim()));
        }
        ArrayList<String> formats = new ArrayList<>();
        for (Element format : children(column, "format")) {
            formats.add(format.getTextContent().trim());
        }
        if (!formats.isEmpty()) settings.put("formats", formats);
        HashMap<String, Object> valuesList = new LinkedHashMap<>();
        for (Element value : children(column, "value")) {
            HashMap<String, String> labels = new HashMap<>();
            for (Element label : children(value, "label")) {
                labels.put(label.getAttribute("lang"), label.getTextContent().trim());
            }
            valuesList.put(value.getAttribute("key"), labels);
        }
        if (!valuesList.isEmpty()) settings.put("valuesList", valuesList);
        for (Element setting : children(column, "setting")) {
            String text = setting.getTextContent().trim();
            settings.put(setting.getAttribute("name"), text.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(text) : text);
        }
        List<String> uniqueKeys = new ArrayList<>();
        for (String key : column.getAttribute("uniqueKeys").split(",")) {
            if (!key.trim().isEmpty()) uniqueKeys.add(key.trim());
        }
        return new BaseColumnType(id, attribute(column, "name", id), attribute(column, "type", "text"),
                Boolean.parseBoolean(column.getAttribute("required")), Boolean.parseBoolean(column.getAttribute("unique")),
                uniqueKeys, settings, names(column));
    }

    /** The {@code <name lang="..">} children: language to name. */
    private static Map<String, String> names(Element element) {
        Map<String, String> names = new HashMap<>();
        for (Element name : children(element, "name")) {
            names.put(name.getAttribute("lang"), name.getTextContent().trim());
        }
        return names;
    }

    private static String attribute(Element element, String name, String fallback) {
        return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) result.add((Element) node);
        }
        return result;
    }
}
