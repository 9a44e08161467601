/*
 * Carries a list of rows, each a map from string key to GnValue, and serialises the whole list
 * with DtJson. Rows are appended one at a time or in bulk to the list the holder currently owns.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DtRows implements DtDataType
{
    private List<Map<String, GnValue>> rows = new ArrayList<>();

    public DtRows(){};

    public DtRows(List<Map<String, GnValue>> rows){
        this.rows = rows;
    }

    public List<Map<String, GnValue>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, GnValue>> rows) {
        this.rows = rows;
    }

    /**
     * The list is used exactly as given, so an unmodifiable list passed to the constructor or
     * setter makes adding throw, and a null list throws NullPointerException.
     */
    public void addRow(Map<String, GnValue> row){
        rows.add(row);
    }

    public void addRows(List<Map<String, GnValue>> rows){
        // Rows are appended in order after the existing ones; a null argument throws.
        this.rows.addAll(rows);
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtRows.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
