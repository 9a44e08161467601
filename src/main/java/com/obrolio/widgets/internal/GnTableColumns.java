/*
 * Holds a list widget's column ids, with a data-type list that runs in parallel by position, and
 * builds header and row cells for them. The constructor reads columns and types from the list's
 * tag. When the tag names no columns, the first parseXmlDefinition call that parses a layout with
 * ids fills both lists from it. That call must therefore come before addHeaderColumns or
 * addRowColumns, which otherwise add no cells. Every cell takes its view id from idOf, so a
 * column's header cell and its cell in each row share one id, kept in allIds.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Column definitions of a list widget and the cells built from them. The columns come from the
 * list's tag (gn:data_columns, gn:data_columns_types, gn:data_columns_settings; comma lists, the
 * settings separated by ';'); without gn:data_columns they are taken from the ids of the first
 * parsed row layout. Cell ids are shared with the parser's id table.
 */
public class GnTableColumns {

    private static final String TAG = GnTableColumns.class.getName();

    public List<String> columnIds = new ArrayList<>();
    public List<String> columnDataTypes = new ArrayList<>();
    public List<String> columnSettings;
    public Hashtable<String, Integer> allIds;

    private final LayoutActivity activity;
    private final LayoutParser parser;

    public GnTableColumns(LayoutActivity activity, LayoutParser parser, Object viewTag) {
        this.activity = activity;
        this.parser = parser;
        // allIds is the table returned by parser.getIds(); idOf adds generated ids to it.
        this.allIds = parser.getIds();
        String columns = ArrayUtils.getTagValue("gn:data_columns", viewTag);
        if (columns != null) {
            for (String column : columns.split(",")) {
                columnIds.add(column.trim());
            }
            String types = ArrayUtils.getTagValue("gn:data_columns_types", viewTag);
            String[] typeList = types == null ? new String[0] : types.split(",");
            for (int i = 0; i < columnIds.size(); i++) {
                // Types pair with columns by position; missing types default to "text" and extra
                // types are ignored. Example: columns "a, b, c" with types "number" give number,
                // text, text.
                columnDataTypes.add(i < typeList.length ? typeList[i].trim() : "text");
            }
        }
        String settings = ArrayUtils.getTagValue("gn:data_columns_settings", viewTag);
        if (settings != null) {
            // Settings are split on ';' without trimming. Unlike the two other lists,
            // columnSettings stays null when the tag has no settings.
            columnSettings = new ArrayList<>(Arrays.asList(settings.split(";")));
        }
    }

    /**
     * Parses a header or row layout file of the list. A missing file gives an empty horizontal
     * row that addHeaderColumns/addRowColumns fill.
     */
    public View parseXmlDefinition(String listIdName, String xmlFile) {
        String xml = StringResources.getInstance().getLayoutXml(xmlFile);
        View view = null;
        if (xml != null) {
            ViewUtils.validateXml(xml);
            view = parser.parse(xmlFile, xml);
        }
        // This branch is also taken when parsing yields no view. The plain row is returned before
        // the column scan, so no columns are taken from it.
        if (view == null) {
            Logger.log(Logger.LogGroup.INFO, TAG, "List " + listIdName + ": no layout " + xmlFile + ", using a plain row");
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }
        // The scan runs only while no columns are known, so once one layout has supplied columns,
        // later layouts are not scanned. Columns follow the order collectViews returns. Children
        // whose tag has no android:id, or whose id ends in "/rowIndex", are skipped.
        if (columnIds.isEmpty() && view instanceof ViewGroup) {
            for (View child : (List<View>) ViewUtils.collectViews((ViewGroup) view, new ArrayList<View>())) {
                String id = ArrayUtils.getTagValue("android:id", child.getTag());
                if (id != null && !id.endsWith("/rowIndex")) {
                    String dataType = ArrayUtils.getTagValue("gn:dataType", child.getTag());
                    columnIds.add(ArrayUtils.stripIdPrefix(id));
                    columnDataTypes.add(dataType != null ? dataType : "text");
                }
            }
        }
        return view;
    }

    /**
     * One caption cell per column; the caption is the string ResourceKeys.COLUMN_PREFIX + column.
     */
    public void addHeaderColumns(LinearLayout header, String listIdName) {
        for (String column : columnIds) {
            ColumnCell cell = new ColumnCell(activity, column);
            String caption = StringResources.getInstance().getString(ResourceKeys.COLUMN_PREFIX + column);
            // Html.fromHtml lets a caption carry markup. When the lookup gives null, or text
            // starting with ResourceKeys.STRING_PREFIX, the bare column id is shown instead.
            cell.setText(Html.fromHtml(caption == null || caption.startsWith(ResourceKeys.STRING_PREFIX) ? column : caption));
            // A width of 0 with weight 1 gives every column an equal share of the header width;
            // addRowColumns uses the same parameters so that row cells line up under the header.
            header.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Row cells start empty; setData and clearData later set their text.
     */
    public void addRowColumns(ViewGroup row, String listIdName) {
        for (String column : columnIds) {
            ColumnCell cell = new ColumnCell(activity, column);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Looks the column name up in allIds and, on first use, stores a fresh View.generateViewId()
     * there, so every later cell of that column, in the header or in any row, gets the same id.
     */
    private int idOf(String column) {
        Integer id = allIds.get(column);
        if (id == null) {
            id = View.generateViewId();
            allIds.put(column, id);
        }
        return id;
    }

    /**
     * A header or row cell showing the text of one column's value.
     */
    class ColumnCell extends TextView implements ListViewCellConfiguration {

        private final String column;

        ColumnCell(Context context, String column) {
            super(context);
            this.column = column;
            setId(idOf(column));
            // setPadding takes pixels, so this is 8 px on each side whatever the screen density.
            setPadding(8, 8, 8, 8);
        }

        @Override
        public String getStringId() {
            return column;
        }

        @Override
        public void setData(GnValue value) {
            // A null value, or a value with null content, shows as empty text.
            setText(value == null || value.getValue() == null ? "" : value.valueToString());
        }

        @Override
        public void clearData() {
            setText("");
        }
    }
}
