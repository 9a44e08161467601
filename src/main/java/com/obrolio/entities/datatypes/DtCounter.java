/*
 * Holds a counter as a long with no setter, so it is fixed at construction; JSON conversion is
 * handed to DtJson, and the empty constructor leaves 0.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Counter data type holder
 */
public class DtCounter implements DtDataType
{
    private long longNumber;

    public DtCounter(){};

    public DtCounter(long longNumber)
    {
        this.longNumber = longNumber;
    }

    public long getLongNumber() {
        return longNumber;
    }

    @Override
    public String toString() {
        return String.valueOf(longNumber);
    }

    /**
     * Returns a fresh holder parsed from the text and leaves this instance unchanged.
     */
    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtCounter.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
