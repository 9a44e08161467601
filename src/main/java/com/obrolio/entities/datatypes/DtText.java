/*
 * Holds one piece of text, fixed at construction since there is no setter, with JSON conversion
 * passed to DtJson.
 */
package com.obrolio.entities.datatypes;

import com.obrolio.entities.datatypes.interfaces.DtDataType;

/**
 * @brief Text data type holder
 */
public class DtText implements DtDataType
{
    private String text;

    public DtText(){};

    public DtText(String text)
    {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Returns the text unchanged, so an empty holder gives null rather than an empty string.
        return text;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtText.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
