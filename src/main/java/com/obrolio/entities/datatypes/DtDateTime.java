/*
 * Holds a date and time in milliseconds. Unlike DtDate and DtTime, it can be changed after
 * construction through setDateTime.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Date and time (milliseconds) data type holder
 */
public class DtDateTime implements DtDataType
{
    private long dateTime;

    public DtDateTime(){};

    public DtDateTime(long dateTime)
    {
        this.dateTime = dateTime;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        return String.valueOf(dateTime);
    }

    /**
     * Parse failures arrive as UncheckedIOException from DtJson, and the result is a new holder,
     * not this one.
     */
    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtDateTime.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
