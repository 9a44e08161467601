/*
 * Holds one long, fixed at construction. JSON conversion goes through DtJson, and the text form is
 * the decimal digits, e.g. "-5" for -5.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Long number data type holder
 */
public class DtLong implements DtDataType
{
    private long longNumber;

    public DtLong(){};

    public DtLong(long longNumber)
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
     * Any JSON error is rethrown by DtJson as UncheckedIOException.
     */
    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtLong.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
