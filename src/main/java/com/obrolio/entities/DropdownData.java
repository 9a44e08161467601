package com.obrolio.entities;

/**
 * One dropdown item: the key (row id) and the value shown, which is a String, a map of
 * translations by locale code or a DtEnum.
 */
public class DropdownData
{
    private String key;
    private Object value;
    private String table;
    private String stringResourceId;
    private boolean checked;

    public DropdownData(){};

    public DropdownData(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getStringResourceId() {
        return stringResourceId;
    }

    public void setStringResourceId(String stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
