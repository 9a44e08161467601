/*
 * Rebuilds the whole table from rows and the column list each time the data changes. setData
 * replaces rows, addData appends to them, and both then call showRows, which clears every view,
 * adds a bold caption row and then one TableRow per data row. The columns are worked out again on
 * every rebuild, so when they come from the first row's fields, they follow whatever that row
 * holds at that moment. Cells hold plain text, and a field missing from a row shows as an empty
 * cell.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Table of rows: a caption row, then one row per data row with a text cell per column. The
 * columns are gn:data_columns (a comma list) or, without it, the fields of the first row.
 */
public class GnTableView extends TableLayout implements GnWidgetDataChanges {

    private static final String TAG = GnTableView.class.getName();

    /**
     * Null until setData receives a DtRows value or addData first adds rows.
     */
    private DtRows rows;

    public GnTableView(Context context, int orientation) {
        super(context);
        // Columns are stretched only when the widget is built in code; the AttributeSet
        // constructor leaves this to the layout.
        setStretchAllColumns(true);
    }

    public GnTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private List<String> columns() {
        List<String> columns = new ArrayList<>();
        String defined = ArrayUtils.getTagValue("gn:data_columns", getTag());
        if (defined != null) {
            // For example, "name, age" yields the columns "name" and "age".
            for (String column : defined.split(",")) {
                columns.add(column.trim());
            }
        } else if (rows != null && !rows.getRows().isEmpty()) {
            for (String field : rows.getRows().get(0).keySet()) {
                // The _id field and fields starting with "$" are never shown as columns.
                if (!field.equals("_id") && !field.startsWith("$")) {
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    private TextView cell(String text, boolean caption) {
        TextView view = new TextView(getContext());
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        if (caption) {
            view.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    private void showRows() {
        // Every old row is removed, so repeated calls do not stack duplicate rows.
        removeAllViews();
        List<String> columns = columns();
        TableRow header = new TableRow(getContext());
        for (String column : columns) {
            String caption = StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + column);
            // When the lookup returns null, or text that still starts with STRING_PREFIX, the raw
            // column name is shown; otherwise the caption's HTML is reduced to plain text.
            header.addView(cell(caption == null || caption.startsWith(ResourceKeys.STRING_PREFIX) ? column : Html.fromHtml(caption).toString(), true));
        }
        addView(header);
        // The caption row is still added; with no rows and no gn:data_columns it has no cells.
        if (rows == null) {
            return;
        }
        for (Map<String, GnValue> row : rows.getRows()) {
            TableRow tableRow = new TableRow(getContext());
            for (String column : columns) {
                GnValue value = row.get(column);
                tableRow.addView(cell(value == null || value.getValue() == null ? "" : value.valueToString(), false));
            }
            addView(tableRow);
        }
    }

    @Override
    public boolean setData(GnValue value) {
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: "
                + (value == null ? "NULL" : value.getDatatype()) + ")");
        // A null value or any non-DtRows value empties the table. The DtRows object is kept as it
        // is and not copied.
        rows = value != null && value.getValue() instanceof DtRows ? (DtRows) value.getValue() : null;
        showRows();
        return rows != null;
    }

    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.ROWS);
        // May be null when the table holds no rows.
        value.setValue(rows);
        return value;
    }

    @Override
    public boolean addData(GnValue value) {
        if (value == null || !(value.getValue() instanceof DtRows)) {
            return false;
        }
        if (rows == null) {
            // A fresh DtRows is created only when nothing is held yet. Otherwise the new rows are
            // added to the object received by setData, which changes it for anyone else holding
            // it.
            rows = new DtRows();
        }
        rows.addRows(((DtRows) value.getValue()).getRows());
        showRows();
        return true;
    }
}
