package com.obrolio.entities;

import android.content.Context;
import android.view.View;

import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;

/**
 * Data type of values, widgets, variables and table columns, with the id that layouts,
 * variables.xml and table definitions use for it.
 */
public enum DataType
{
    INTEGER("integer"),
    LONG("long"),
    TEXT("text"),
    NUMBER("number"),
    STATUS("status"),
    DATETIME("dateTime"),
    PHONENUMBERS("phoneNumbers"),
    POINTER("pointer"),
    ASSIGNMENT("assignment"),
    DATE("date"),
    BANKDETAILS("bankDetails"),
    IBEACON("iBeacon"),
    AUDIO("audio"),
    PICTURES("pictures"),
    VIDEO("video"),
    EMAIL("email"),
    GPS("gps"),
    TIME("time"),
    FREQUENCY("frequency"),
    ROWS("rows"),
    ROWSCOLUMN("rowsColumn"),
    DOCUMENTS("documents"),
    COUNTER("counter"),
    ENUM("enum"),
    WEEKDAY("weekday"),
    SIGNATURES("signatures"),
    DATETIMEDIFF("dateTimeDiff");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The data type with the given id, ignoring case; null for null or an unknown id.
     */
    public static DataType getDataTypeByValue(String value) {
        for (DataType dataType : values()) {
            if (dataType.value.equalsIgnoreCase(value)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * The data type named by the widget's gn:dataType attribute. When the attribute is missing
     * and an error message is given, the message is shown.
     */
    public static DataType getDatatypeOfWidget(Context context, View widget, String errorMessage) {
        String value = ArrayUtils.getTagValue("gn:dataType", widget.getTag());
        if (value == null && errorMessage != null) {
            DialogHelper.showErrorDialogInContext(context, errorMessage, false);
        }
        return getDataTypeByValue(value);
    }
}
