package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.HashMap;

/**
 * @brief Pointer data type holder: the id of a row of another table ("id") and the value shown
 * for it ("value"). Stored and read as that map.
 */
public class DtPointer extends HashMap<String, Object> implements DtDataType
{
    public static final String KEY_ID = "id";
    public static final String KEY_VALUE = "value";

    public DtPointer(){};

    public String getId() {
        Object id = get(KEY_ID);
        return id == null ? null : id.toString();
    }

    public void setId(String id) {
        put(KEY_ID, id);
    }

    public void setValue(Object value) {
        put(KEY_VALUE, value);
    }

    public Object getObjectValue() {
        return get(KEY_VALUE);
    }

    public String getValueAsString() {
        Object value = get(KEY_VALUE);
        return value == null ? null : value.toString();
    }

    /**
     * The shown value, or the id when no value is set.
     */
    @Override
    public String toString() {
        return containsKey(KEY_VALUE) ? getValueAsString() : getId();
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtPointer.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
