/*
 * Lookups and in-place updates on DtRows data, where each row is a map from column id to GnValue.
 * getRowValue and getValueByKey find a value by column id, findRowByText finds the first row whose
 * "_id" or "$tableId" text matches, and updateRowValue uses it to replace or add one value in that
 * row.
 */
package com.obrolio.utils;

import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

import java.util.Map;

public class RowUtils
{
    /**
     * An empty table gives null; otherwise rowPosition must be a valid index. Keys are compared
     * with equals while scanning, so null keys are skipped and a null columnId finds nothing.
     */
    public static GnValue getRowValue(int rowPosition, DtRows rows, String columnId)
    {
        if(rows.getRows().size() == 0)
            return null;

        Map<String, GnValue> row = rows.getRows().get(rowPosition);
        if(row != null)
        {
            for(Map.Entry<String, GnValue> entry : row.entrySet())
            {
                if(entry.getKey() != null && entry.getKey().equals(columnId))
                {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public static GnValue getValueByKey(Map<String, GnValue> row, String columnId)
    {
        if(row != null)
        {
            for(Map.Entry<String, GnValue> entry : row.entrySet())
            {
                if(entry.getKey() != null && entry.getKey().equals(columnId))
                {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Changes the matched row in place and returns the same input. An existing column is
     * overwritten even with a null value; a missing column is added only when includeNull is true
     * and the value is non-null.
     */
    public static DtRows updateRowValue(String handle, DtRows input, GnValue rowValue, boolean includeNull)
    {
        if(input.getRows().size() == 0)
            return input;

        Map<String, GnValue> row = findRowByText(input,handle);
        // No row with that handle: nothing to update.
        if (row == null)
            return input;
        boolean isUpdated = false;
        for(Map.Entry<String, GnValue> entry : row.entrySet())
        {
            if(entry.getKey().equals(rowValue.getColumn_Id()))
            {
                entry.setValue(rowValue);
                isUpdated = true;
                break;
            }
        }

        if(!isUpdated && includeNull)
        {
            if(rowValue.getValue() != null)
                row.put(rowValue.getColumn_Id(), rowValue);
        }

        return input;
    }

    /**
     * Rows are searched in order and the first match wins; entries whose value holds null are
     * skipped.
     */
    public static Map<String, GnValue> findRowByText(DtRows data, String text)
    {
        for(Map<String, GnValue> row : data.getRows())
        {
            for(Map.Entry<String, GnValue> set : row.entrySet())
            {
                if(set.getKey().equals("_id") || set.getKey().equals("$tableId"))
                {
                    if(set.getValue().getValue() != null && set.getValue().getValue(DtText.class).getText().equals(text))
                        return row;
                }
            }
        }
        return null;
    }
}
