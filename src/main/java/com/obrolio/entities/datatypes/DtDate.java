/*
 * Holds a date as milliseconds in a long, fixed once built, with JSON conversion passed to DtJson.
 * An empty holder reads 0, and toString gives the bare digits, e.g. "0".
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Date (milliseconds) data type holder
 */
public class DtDate implements DtDataType
{
    private long date;

    public DtDate(){};

    public DtDate(long date)
    {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    @Override
    public String toString() {
        return String.valueOf(date);
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtDate.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
