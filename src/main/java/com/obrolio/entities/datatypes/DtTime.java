/*
 * Holds a time as milliseconds in a long, set only through the constructor, with JSON conversion
 * passed to DtJson.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Time (milliseconds) data type holder
 */
public class DtTime implements DtDataType
{
    private long time;

    public DtTime(){};

    public DtTime(long time)
    {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Gives the raw millisecond count, e.g. 3600000 becomes "3600000", not a formatted clock
        // time.
        return String.valueOf(time);
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtTime.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
