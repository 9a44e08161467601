/*
 * Holds a yes/no flag as a Boolean that may be null, fixed at construction, with JSON conversion
 * passed to DtJson.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Status (yes/no) data type holder
 */
public class DtStatus implements DtDataType
{
    private Boolean status;

    public DtStatus(){};

    public DtStatus(Boolean status)
    {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // String.valueOf takes the Object overload here, so a null status gives "null" rather than
        // throwing.
        return String.valueOf(status);
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtStatus.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
