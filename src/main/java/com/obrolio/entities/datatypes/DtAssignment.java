package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief Assignment data type holder: the assigned records, each a map with "id" and "name".
 * Stored and read as that list; the id of the assignment source is kept beside it.
 */
public class DtAssignment extends ArrayList<HashMap<String, Object>> implements DtDataType
{
    private String id;

    public DtAssignment(){};

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The names of the assigned records, comma separated.
     */
    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (HashMap<String, Object> record : this) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(record.get("name"));
        }
        return names.toString();
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtAssignment.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
