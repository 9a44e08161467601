/*
 * Holds an ordered list of values for one column across rows; the list is created once and never
 * replaced.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Rows column data type holder: the values of one column over rows
 */
public class DtRowsColumn implements DtDataType
{
    private final ArrayList<GnValue> rowsColumn = new ArrayList<>();

    public DtRowsColumn(){};

    /**
     * Returns the held list itself, so callers fill or clear it in place, and those changes show
     * up in later JSON output.
     */
    public List<GnValue> getRowsColumn() {
        return rowsColumn;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtRowsColumn.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
