package com.obrolio.entities.datatypes.interfaces;

/**
 * JSON round trip of a value holder.
 */
public interface DtDataType
{
    DtDataType dtFromJsonString(String dataTypeString);

    String dtToJsonString();
}
