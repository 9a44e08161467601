/*
 * Holds one int, set only through the constructor, with JSON conversion passed to DtJson.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Integer data type holder
 */
public class DtInteger implements DtDataType
{
    private int integer;

    public DtInteger(){};

    public DtInteger(int integer)
    {
        this.integer = integer;
    }

    public int getInteger() {
        return integer;
    }

    @Override
    public String toString() {
        // The decimal digits of the value, e.g. 42 gives "42" and an empty holder "0".
        return String.valueOf(integer);
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtInteger.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
