package com.obrolio.entities;

import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.ArrayList;

/**
 * A typed app variable from variables.xml, referenced as "@variable/<id>". A ROWSCOLUMN variable
 * also names the type of its elements (columnType). Until data is set, a default value given in
 * the file is its value.
 */
public class Variable implements GnWidgetDataChanges, GnCollectionWidgetDataChanges
{
    private String id;
    private DataType type;
    private DataType columnType;
    private Object defaultValue;
    private boolean getPointerValue;
    private GnValue data;

    public Variable(){};

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public DataType getColumnType() {
        return columnType;
    }

    public void setColumnType(DataType columnType) {
        this.columnType = columnType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Whether a pointer held by the variable reads as its shown value rather than its id.
     */
    public void setGetPointerValue(Boolean getPointerValue) {
        this.getPointerValue = Boolean.TRUE.equals(getPointerValue);
        if (data != null) {
            data.setIsGetPointerValue(this.getPointerValue);
        }
    }

    @Override
    public GnValue getData() {
        if ((data == null || data.getValue() == null) && defaultValue != null) {
            GnValue value = new GnValue();
            value.setDatatype(type);
            value.setValue(defaultValue);
            value.setIsGetPointerValue(getPointerValue);
            return value;
        }
        return data;
    }

    @Override
    public boolean setData(GnValue value) {
        data = value == null ? null : new GnValue(value);
        if (data != null) {
            data.setIsGetPointerValue(getPointerValue);
        }
        return true;
    }

    /**
     * Appends the rows of a ROWS value to the rows the variable holds; any other value replaces
     * the data.
     */
    @Override
    public boolean addData(GnValue value) {
        GnValue current = getData();
        if (current != null && current.getValue() instanceof DtRows && value != null && value.getValue() instanceof DtRows) {
            if (current != data) {
                current.setValue(new DtRows(new ArrayList<>(((DtRows) current.getValue()).getRows())));
                setData(current);
            }
            ((DtRows) data.getValue()).addRows(((DtRows) value.getValue()).getRows());
            return true;
        }
        return setData(value);
    }

    @Override
    public void updateData(GnValue value) {
        setData(value);
    }
}
