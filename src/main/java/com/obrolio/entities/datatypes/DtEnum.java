/*
 * Holds one selected enum key plus an optional map of strings, and converts itself to and from
 * JSON through DtJson. toString yields the bare key, so printing the value never reads the map;
 * only getCurrentLocalizedValue reads it.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.HashMap;

/**
 * @brief Enum data type holder
 */
public class DtEnum implements DtDataType
{
    public static final String ENUM_LIST = "valuesList";
    public static final String ENUM_KEY = "key";
    public static final String ENUM_LOCALIZED_VALUE = "localizedValue";

    private HashMap<String, String> enumList;
    private String currentKey;

    public DtEnum(){};

    public DtEnum(String currentKey)
    {
        this.currentKey = currentKey;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public String getCurrentLocalizedValue() {
        if(enumList!=null)
        {
            // The lookup key is the application's locale code, not currentKey. If the map has an
            // entry under the current locale code, that entry's value comes back; a missing entry
            // returns null, as does an unset map.
            return enumList.get(ObrolioLauncherApplication.getLocaleCode());
        }
        return null;
    }

    public void setCurrentKey(String currentKey) {
        this.currentKey = currentKey;
    }

    public void setEnumList(HashMap<String, String> enumList) {
        this.enumList = enumList;
    }

    public HashMap<String, String> getEnumList() {
        return enumList;
    }

    @Override
    public String toString() {
        return currentKey;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtEnum.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
