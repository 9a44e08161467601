// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.validation;

import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.entity.Column;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.exception.NotUniqueException;
import com.enaikoon.ag.storage.api.exception.ValidationException;
import com.enaikoon.ag.storage.api.util.TemplateSettings;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Prepares an entry for storing: checks it against the column rules of its table (those of the
 * app's configuration.xml when it has a template for the table, else those of the stored table)
 * and adds the metadata fields "$tableId", "$createdBy", "$createdOn", "$modifiedBy" and
 * "$modifiedOn". Fields starting with '_' or '$' are the store's own and are not checked.
 */
public class DefaultEntryProcessor {
    private static final List<String> NUMBER_TYPES = Arrays.asList("number", "integer", "long", "counter");
    private static final List<String> LIST_TYPES = Arrays.asList("documents", "pictures", "video", "audio", "signatures", "phoneNumbers");

    /**
     * Checks the values (all fields of a new entry, the changed fields of an existing one) and
     * returns them with the metadata added.
     */
    public Map<String, Object> process(Table table, Map<String, Object> values, AgUser user, boolean isNew) throws ValidationException {
        List<Column> columns = columnsOf(table);
        for (Map.Entry<String, Object> field : values.entrySet()) {
            if (field.getKey().startsWith("_") || field.getKey().startsWith("$")) continue;
            Column column = find(columns, field.getKey());
            if (column == null) throw new ValidationException(ValidationException.Type.UNKNOWN_FIELD, field.getKey());
            if (!fitsType(column.getDataTypeDefinitionId(), field.getValue())) {
                throw new ValidationException(ValidationException.Type.DATA_TYPE, field.getKey() + " (" + column.getDataTypeDefinitionId() + "): " + field.getValue());
            }
        }
        for (Column column : columns) {
            if (column.isRequired() && (isNew || values.containsKey(column.getField())) && isEmpty(values.get(column.getField()))) {
                throw new ValidationException(ValidationException.Type.REQUIRED, column.getField());
            }
        }
        Map<String, Object> entry = new HashMap<>(values);
        long now = System.currentTimeMillis();
        entry.put("$tableId", table.getId());
        if (isNew) {
            entry.put("$createdBy", user.getUserId());
            entry.put("$createdOn", now);
        }
        entry.put("$modifiedBy", user.getUserId());
        entry.put("$modifiedOn", now);
        return entry;
    }

    /**
     * Refuses an entry whose unique column, or whose unique-key group of columns, holds the same
     * values as one of the other entries of the table (entries marked "$localDelete" aside).
     */
    public void checkUnique(Table table, Map<String, Object> entry, Collection<Map<String, Object>> others) throws NotUniqueException {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (Column column : columnsOf(table)) {
            if (column.isUnique()) groups.put("field:" + column.getField(), new ArrayList<>(Arrays.asList(column.getField())));
            if (column.getUniqueKeys() == null) continue;
            for (String key : column.getUniqueKeys()) {
                List<String> fields = groups.get("key:" + key);
                if (fields == null) groups.put("key:" + key, fields = new ArrayList<>());
                fields.add(column.getField());
            }
        }
        for (List<String> fields : groups.values()) {
            if (!entry.keySet().containsAll(fields)) continue;
            for (Map<String, Object> other : others) {
                if (Objects.equals(other.get("_id"), entry.get("_id")) || Boolean.TRUE.equals(other.get("$localDelete"))) continue;
                boolean same = true;
                for (String field : fields) {
                    same &= entry.get(field) != null && String.valueOf(entry.get(field)).equals(String.valueOf(other.get(field)));
                }
                if (same) throw new NotUniqueException(fields);
            }
        }
    }

    private static List<Column> columnsOf(Table table) {
        TableTemplate template = TemplateSettings.getTemplate(table.getName());
        return template != null ? template.getColumns() : table.getColumns();
    }

    private static Column find(List<Column> columns, String field) {
        for (Column column : columns) {
            if (field.equals(column.getField())) return column;
        }
        return null;
    }

    private static boolean fitsType(String type, Object value) {
        if (value == null) return true;
        if ("text".equals(type)) return value instanceof CharSequence;
        if (NUMBER_TYPES.contains(type)) return value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?");
        if (LIST_TYPES.contains(type)) return value instanceof List;
        return true;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
