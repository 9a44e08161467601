/*
 * Holds an iBeacon identifier as one text, fixed at construction, and passes JSON conversion to
 * DtJson.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief iBeacon data type holder; the JSON property is "ibeacon"
 */
public class DtIBeacon implements DtDataType
{
    private String ibeacon;

    public DtIBeacon(){};

    public DtIBeacon(String ibeacon)
    {
        this.ibeacon = ibeacon;
    }

    public String getIBeacon() {
        return ibeacon;
    }

    @Override
    public String toString() {
        // Returns the raw text, so an empty holder gives null rather than an empty string.
        return ibeacon;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtIBeacon.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
