package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.DataService;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import java.util.HashMap;
import java.util.Map;

/// <summary>
/// Extended adapter for GnListView
/// </summary>
public class GnListViewAdapter extends BaseAdapter implements Filterable {

    private static String TAG = GnListViewAdapter.class.getName();

    /// <summary>
    /// Current layout activity
    /// </summary>
    LayoutActivity context;

    /// <summary>
    /// Local ListView - used for filtering data
    /// </summary>
    GnListView lstView = null;

    /// <summary>
    /// Table data for current ListView
    /// </summary>
    public DtRows tableRows;

    /// <summary>
    /// Table columns - contains information mainly about columnIds, dataTypes
    /// </summary>
    GnTableColumns tblColumns;

    /// <summary>
    /// ListView has filters
    /// </summary>
    public boolean lwHasFilters = false;

    /// <summary>
    /// ListView whole is filtered
    /// </summary>
    public boolean isFiltered = false;

    /// <summary>
    /// Name of the ListView
    /// </summary>
    private String lwIdName;

    /// <summary>
    /// List of rows with parsed elements
    /// Used for rows edit funtion, updating cell values to the datagrid
    /// </summary>
    private HashMap<Object, HashMap<String, Object>> rowsWithElements = new HashMap<Object, HashMap<String, Object>>();

    /// <summary>
    /// Row xml layouts
    /// </summary>
    String rowXmlFile;
    private String rowXmlDefinition;
    private String rowXmlDefinitionEven;
    private String rowXmlDefinitionOdd;

    /// <summary>
    /// Name of the sort column
    /// </summary>
    private String sortKey = null;

    public boolean resizeActive = false;

    int orientation;

    //Current GnListView is created with controls from a lookup definition
    boolean complexCellLayout;

    /// <summary>
    /// Original table data for current ListView is backed up
    /// </summary>
    DtRows originaltableRows;

    /// <summary>
    /// Global event handler for executing actions on target element events
    /// </summary>
    private ActionResolver glEvHandler;


    /// <summary>
    /// Constructor for listview adapter - available for custom functions like filtering etc.
    /// </summary>
    /// <param name="context">Current layout activity</param>
    /// <param name="lstView">Local ListView</param>
    /// <param name="tblColumns">Table columns - contains information mainly about columnIds, dataTypes</param>
    /// <param name="lwIdName">Name of the ListView</param>
    /// <param name="rowXmlDefinition">Row xml layout</param>
    /// <param name="rowXmlDefinitionOdd">Row xml layout for odd rows</param>
    /// <param name="rowXmlDefinitionEven">Row xml layout for even rows</param>
    /// <param name="lwHasFilters">ListView has filters</param>
    /// <param name="orientation">Screen orientation</param>
    /// <param name="complexCellLayout">Instruction if current GnListView is created with controls from a lookup definition</param>
    /// <param name="glEvHandler">Global event handler for executing actions on target element events</param>
    public GnListViewAdapter(Context context, GnListView lstView, GnTableColumns tblColumns, String lwIdName, String rowXmlDefinition, String rowXmlDefinitionOdd, String rowXmlDefinitionEven, boolean lwHasFilters, int orientation, boolean complexCellLayout, final ActionResolver glEvHandler) {
        this.context = (LayoutActivity) context;
        this.tblColumns = tblColumns;
        this.lwIdName = lwIdName;
        this.rowXmlDefinition = rowXmlDefinition;

        this.rowXmlDefinitionOdd = rowXmlDefinitionOdd;
        this.rowXmlDefinitionEven = rowXmlDefinitionEven;
        this.lstView = lstView;
        this.lwHasFilters = lwHasFilters;
        this.orientation = orientation;
        this.complexCellLayout = complexCellLayout;
        this.glEvHandler = glEvHandler;
    }

    /// <summary>
    /// The handler set on the list after the adapter was built.
    /// </summary>
    public void setGlobalEventHandler(ActionResolver glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    /// <summary>
    /// Sort the source data before filling listview
    /// Set datarows to listview as adaptaper data, remove original backup data
    /// </summary>
    /// <param name="rows">Datarows from listview</param>
    /// <param name="sortKey">Name of the sort column</param>
    /// <param name="orderType">Name of the sort order (ascending/descending)</param>
    public void setAdapterData(DtRows rows, String sortKey, String orderType) {
        // Cached widget lookups and the filter backup belong to the previous data. Dropping them
        // makes the next getView rescan its views and the next getFilter back up the new rows.
        this.rowsWithElements.clear();
        originaltableRows = null;

        tableRows = rows;
        // Without a sort key, the rows keep their order. The chosen key is kept for
        // setAdapterDataRows.
        GnLwSort lwSort = new GnLwSort();

        this.sortKey = sortKey;
        if (sortKey != null)
            lwSort.sortRowsByTextColumn(rows, GnLwSort.SortOrder.getEnumByValue(orderType), sortKey);
        notifyDataSetChanged();
    }

    /// <summary>
    /// Sort the source data before filling listview
    /// Append datarows to listview as adaptaper data, remove original backup data
    /// </summary>
    /// <param name="rows">Datarows from listview</param>
    /// <param name="sortKey">Name of the sort column</param>
    /// <param name="orderType">Name of the sort order (ascending/descending)</param>
    /// <param name="append">Instruction if data will be given as initial source, or appended to current data</param>
    public void setAdapterData(DtRows rows, String sortKey, String orderType, boolean append) {
        // Same reset as the non-appending overload. When append is true and rows already exist,
        // the new rows are added to the end of the current list, and the whole list is sorted.
        this.rowsWithElements.clear();
        originaltableRows = null;

        DtRows initialRows = new DtRows();

        if (tableRows == null || append == false)
            tableRows = rows;
        else if (rows != null)
            tableRows.getRows().addAll(rows.getRows());

        GnLwSort lwSort = new GnLwSort();

        this.sortKey = sortKey;
        if (sortKey != null)
            lwSort.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(orderType), sortKey);
        notifyDataSetChanged();
    }

    /// <summary>
    /// Sort the current datarows by the given column - numerically if the column holds numbers, else as text
    /// </summary>
    /// <param name="orderType">Name of the sort order (ascending/descending)</param>
    /// <param name="sortColumn">Name of the sort column</param>
    public void sortData(String orderType, String sortColumn) {
        GnLwSort lwSort = new GnLwSort();

        // The sort type is chosen from the first row alone. If that row's value is a NUMBER, the
        // rows are sorted numerically; an empty list or a missing value in the first row falls
        // back to a text sort.
        if (tableRows != null && tableRows.getRows().size() > 0
                && tableRows.getRows().get(0).get(sortColumn) != null
                && tableRows.getRows().get(0).get(sortColumn).getDatatype() == DataType.NUMBER)
            lwSort.sortRowsByNumber(tableRows, GnLwSort.SortOrder.getEnumByValue(orderType), sortColumn);
        else
            lwSort.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(orderType), sortColumn);

        notifyDataSetChanged();
    }

    /// <summary>
    /// Backup the original table data for current ListView
    /// </summary>
    /// <param name="rows">Table data for current ListView</param>
    public void setOriginalAdapterRows(DtRows rows) {
        this.originaltableRows = rows;
    }

    /// <summary>
    /// Get the original / backup table data for current ListView
    /// </summary>
    public DtRows getOriginalAdapterRows() {
        return this.originaltableRows;
    }

    /// <summary>
    /// Information about items in adapter.
    /// </summary>
    /// <returns>Count of rows in listview.</returns>
    public int getCount() {
        if (tableRows != null) {
            // With filters configured, the count is 0 until isFiltered is true, so the list stays
            // empty until a filter result is in place. Without filters, every row is counted. With
            // no rows, the count is always 0.
            if (this.lwHasFilters && this.isFiltered) {
                return tableRows.getRows().size();
            } else {
                if (!this.lwHasFilters)
                    return tableRows.getRows().size();
            }
        }
        return 0;
    }

    /// <summary>
    /// Get the data item associated with the specified position in the data set.
    /// </summary>
    /// <param name="position">Position of item in single row view.</param>
    /// <returns>The row at that position, or null without rows.</returns>
    public Object getItem(int position) {
        if (tableRows != null && position >= 0 && position < tableRows.getRows().size())
            return tableRows.getRows().get(position);
        return null;
    }

    /// <summary>
    /// Get the row id associated with the specified position in the list.
    /// </summary>
    /// <param name="position">Position of row in current screen.</param>
    /// <returns>The position itself.</returns>
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the last sort key; without one the rows keep their order. Unlike setAdapterData, it
     * keeps the widget cache and the filter backup.
     */
    public void setAdapterDataRows(DtRows tableRows, String orderType){
        GnLwSort lwSort = new GnLwSort();
        this.tableRows = tableRows;
        if(this.sortKey != null)
            lwSort.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(orderType), this.sortKey);
        notifyDataSetChanged();
    }

    /// <summary>
    /// First check if row layout will be different then default (for even/odd row).
    /// If no row layout was defined, parse the default row layout.
    /// Then loop all columns in row and add the column value to the matchin control id (defined by column alias in lookup result definition)
    /// </summary>
    /// <param name="position">Integer which represent the position of the row in list view</param>
    /// <param name="convertView">Recycled row view, or null</param>
    /// <param name="parent">Listview parent object </param>
    /// <returns>A View corresponding to the data at the specified position.</returns>
    public View getView(int position, View convertView, ViewGroup parent) {

        String lsView_row;

        if (rowXmlDefinition != null)
            lsView_row = rowXmlDefinition;
        else
            lsView_row = rowXmlDefinition;

        //Check if row layout will be different then default (for even/odd row)
        if (this.rowXmlDefinitionEven != null || this.rowXmlDefinitionOdd != null) {

            // Position 0 counts as even. A parity whose layout is null falls back to the default
            // row layout.
            if (position % 2 == 0) {
                if (rowXmlDefinitionEven != null)
                    lsView_row = rowXmlDefinitionEven;
            } else {
                if (rowXmlDefinitionOdd != null)
                    lsView_row = rowXmlDefinitionOdd;
            }
        }

        if (this.complexCellLayout) { //CELL LAYOUT DEFINED
            if (convertView == null) {
                // ListView needs its children to carry AbsListView.LayoutParams. The parsed view's
                // params are replaced below with new ones that keep the same width and height.
                convertView = tblColumns.parseXmlDefinition(lwIdName, lsView_row);

                // A layout that cannot be parsed is logged, and an empty view is returned for this
                // position (ListView cannot take null).
                if (convertView == null) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "View " + lwIdName + " doesn't exist!");
                    return new View(parent.getContext());
                }

                //Fix for moving layout to ListView
                convertView.setLayoutParams(new AbsListView.LayoutParams(convertView.getLayoutParams().width, convertView.getLayoutParams().height));

            } else //Reuse current xml view inflater
                cleanDataRecursive(this.tblColumns, convertView);

            // Widget lookup is cached per row view object. A recycled view is scanned only once,
            // and later calls reuse its id-to-widget map.
            rowToHashMap(convertView);

            //Load data into ListView
            if (tableRows != null) {
                //Updating row ID and poznamka, because every row can have different position in ListView while scrolling
                ViewGroup viewGroup = (ViewGroup)convertView;
                View underlyingView;

                //Set position of the row
                underlyingView = (View) this.rowsWithElements.get(convertView).get("rowIndex");

                // Rows move between views while scrolling, so the position is written on every
                // bind, not only when the view is created.
                if(underlyingView != null && underlyingView instanceof TextView){
                    ((TextView)underlyingView).setText(Integer.toString(position));
                }

                //Set id of the row
                underlyingView = (View) this.rowsWithElements.get(convertView).get("rowId");

                Map<String, GnValue> rowToEditValues = null;

                if(underlyingView instanceof TextView && underlyingView instanceof GnWidgetDataChanges
                        && ((GnWidgetDataChanges) underlyingView).getData() != null
                        && ((GnWidgetDataChanges) underlyingView).getData().getValue() instanceof DtText){

                    // The rowId widget still holds the "_id" of the row this recycled view showed
                    // before. Its text is the binding used to find that row, so the edits made in
                    // the view can be written back into it before the widgets are refilled for the
                    // new position.
                    String binding = ((DtText) (((GnWidgetDataChanges) underlyingView).getData().getValue())).getText();
                    // An empty binding means the view has not shown a row yet. In that case no row
                    // is written back, and the rowId text is left as it is.
                    if(!binding.equals("")){
                        //Check if current native field has binding instruction
                        for (Map<String, GnValue> rowColumn : tableRows.getRows()) {
                            if(rowColumn.get("_id") != null && rowColumn.get("_id").getValue() instanceof DtText &&
                              ((DtText)rowColumn.get("_id").getValue()).getText().equals(binding)){
                                rowToEditValues = rowColumn; //Current row will be used for editing
                                break;
                            }
                        }

                        //Get value of the native row id field
                        GnValue poznamka = getRowColumnValueByColumnName(position, "_id");

                        // Puts the new position's "_id" into the rowId widget, which becomes the
                        // binding for the next reuse. A missing or non-text "_id" clears the text,
                        // so a stale binding never carries over to the next reuse.
                        if(poznamka != null && poznamka.getDatatype() == DataType.TEXT) {
                            try {
                                if (poznamka.getValue() instanceof DtText) {
                                    DtText poznData = poznamka.getValue(DtText.class);
                                    ((TextView) underlyingView).setText(poznData.getText());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }else{
                            ((TextView) underlyingView).setText(null);
                        }

                    }
                }

                // Events are prepared only for tagged row groups whose tag is not a ListView.
                // While resizeActive is true, the load events are not triggered, so resizing does
                // not rerun row actions.
                if (viewGroup != null && viewGroup.getTag() != null && !(viewGroup.getTag() instanceof ListView))
                {
                    glEvHandler.prepareEvents(viewGroup);

                    if (this.resizeActive == false)
                        glEvHandler.runActionsByTag(viewGroup, "gn:act_beforeLoad");
                }

                for (int j = 0; j < tblColumns.columnIds.size(); j++) {
                    DataType dataType = DataType.getDataTypeByValue(tblColumns.columnDataTypes.get(j));
                    String colSettings = "";

                    if (tblColumns.columnSettings != null && tblColumns.columnSettings.size() > 0)
                        colSettings = tblColumns.columnSettings.get(j);

                    // A column with an unknown DataType is skipped.
                    if (dataType == null) {
                        continue;
                    }

                    View targetField = (View) this.rowsWithElements.get(convertView).get(tblColumns.columnIds.get(j));

                    if(targetField != null) {

                        // Copies the widget's current data back into the row found by the binding,
                        // before this column is loaded for the new position. The copy happens only
                        // when that row has this column and the stored value has the same DataType
                        // as the widget data; other columns keep their stored values.
                        if(targetField instanceof  GnWidgetDataChanges && rowToEditValues != null && rowToEditValues.get(tblColumns.columnIds.get(j)) != null && ((GnWidgetDataChanges) targetField).getData() != null && rowToEditValues.get(tblColumns.columnIds.get(j)).getDatatype() == ((GnWidgetDataChanges) targetField).getData().getDatatype()){
                            rowToEditValues.put(tblColumns.columnIds.get(j), ((GnWidgetDataChanges) targetField).getData());
                        }

                        GnValue rowColumn = getRowColumnValueByColumnName(position, tblColumns.columnIds.get(j));

                        //Setup the new id to pick the native row id
                        if(rowColumn == null && tblColumns.columnIds.get(j).equals("rowId")){
                            // A "rowId" column that is absent from the row data is filled from the
                            // row's "_id" instead.
                            rowColumn = getRowColumnValueByColumnName(position, "_id");
                        }

                        if (dataType.getValue().equals("pointer")) {
                            //Set this pointer instead of string value if pointer value is not null
                            DtPointer pointerValue = rowColumn != null ? rowColumn.getValue(DtPointer.class) : null;
                            if (pointerValue != null && pointerValue.getValueAsString() != null && targetField instanceof TextView)
                                ((TextView) targetField).setText((pointerValue.getValueAsString()));

                        } else if (tblColumns.columnIds.get(j).equals("rowId")) {
                            //rowId can still be null - eg: new or deleted row
                            if (rowColumn != null)
                                DataService.setValueToTarget(targetField, rowColumn);
                        } else {

                            // Missing values for text widgets become empty text. Otherwise a
                            // recycled view would keep the text of the row it showed before.
                            if ((rowColumn == null || rowColumn.getValue() == null) && (targetField instanceof GnTextView || targetField instanceof GnEditText)) {
                                rowColumn = new GnValue();
                                rowColumn.setDatatype(DataType.TEXT);
                                rowColumn.setValue(new DtText(""));
                            }

                            // Drop-downs take the value as their selected item rather than through
                            // DataService.
                            if (targetField instanceof GnDropDown) {
                                ((GnDropDown) targetField).setSelectedItem(rowColumn);
                            } else {
                                DataService.setValueToTarget(targetField, rowColumn);
                            }
                        }
                    }
                }

                // afterLoad runs before onRowCreated, after all columns are loaded, and only for
                // tagged rows when no resize is active.
                if(viewGroup != null && viewGroup.getTag() != null && this.resizeActive == false){
                    glEvHandler.runActionsByTag(viewGroup, "gn:act_afterLoad");
                    glEvHandler.runActionsByTag(viewGroup, "gn:event_onRowCreated");
                }
            }
            return convertView;

        } else { //DEFAULT XML ROW LAYOUT
            if (convertView == null) {
                convertView = tblColumns.parseXmlDefinition(lwIdName, lsView_row);

                if (convertView == null) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "View " + lwIdName + " doesn't exist!");
                    return new View(parent.getContext());
                }

                //Fix for moving layout to ListView
                convertView.setLayoutParams(new AbsListView.LayoutParams(convertView.getLayoutParams().width, convertView.getLayoutParams().height));

                // Row columns are registered only when the view is freshly parsed. Recycled views
                // already have them.
                tblColumns.addRowColumns((ViewGroup) convertView, lwIdName); /* From default xml */
            } else //Reuse current xml view inflater
                cleanDataRecursive(this.tblColumns, convertView);

            //Load data into ListView
            if (tableRows != null) {

                for (String column : this.tblColumns.columnIds) {
                    ListViewCellConfiguration targetField = (ListViewCellConfiguration) convertView.findViewById(ViewUtils.getViewId(column, tblColumns.allIds, false));
                    Map.Entry<String, GnValue> rowColumn = null;

                    if (targetField != null) {
                        rowColumn = getRowColumnByColName(position, targetField.getStringId());

                        // Only columns present in the row are set. Cells without a matching column
                        // keep the state left by cleanDataRecursive.
                        if (rowColumn != null) {
                            targetField.setData(getRowColumnValueByColumnName(position, targetField.getStringId()));
                        }
                    }
                }
            }
        }

        return convertView;
    }

    /// <summary>
    /// If searching is performed we need to replace the existing list data with filtered data.
    /// To handle this a backup of the original data is kept, so filtering always starts from the full data.
    /// </summary>
    /// <returns>
    /// Filter - GnListViewFilter which performs filtering from own backup data so the original data can still be edited.
    /// </returns>
    public Filter getFilter() {

        // Starting a filter resets isFiltered, so a filtered list reports 0 rows until the filter
        // sets it again.
        if(this.lwHasFilters)
            this.isFiltered = false;

        if(this.tableRows == null)
            return null;

        // The first call backs up the row references, not copies of them. A row map edited in the
        // list is therefore the same map seen in the backup.
        if(this.originaltableRows == null) {
            this.originaltableRows = new DtRows();
            for (Map<String, GnValue> rows : this.tableRows.getRows()) {
                this.originaltableRows.getRows().add(rows);
            }
        }else{
            //RESET - MAKE DATA FOR FILTERING FRESH FROM THE BACKUP

            if(this.tableRows != null)
                this.tableRows.getRows().clear();

            // Later calls refill the same tableRows object from the backup in place. Each filter
            // run then starts from the full data, and the filter and the adapter keep sharing one
            // DtRows.
            if(this.originaltableRows != null) {
                for (Map<String, GnValue> rows : this.originaltableRows.getRows()) {
                    this.tableRows.getRows().add(rows);
                }
            }
        }
        return new GnListViewFilter(context, lstView, this, this.tableRows, orientation);
    }

    /// <summary>
    /// Get the activity of current adapter.
    /// </summary>
    /// <returns>LytActivity context activity.</returns>
    public LayoutActivity getLytActivity() {
        return context;
    }

    /// <summary>
    /// Get the Map which contains column key - column value of column which is selected by the column name.
    /// </summary>
    /// <param name="rowIndex">Index of the current row.</param>
    /// <param name="colName">Name of the column which is fined in current row.</param>
    /// <returns>Map of column which contains column value and column key.</returns>
    public Map.Entry<String, GnValue> getRowColumnByColName(int rowIndex, String colName) {
        if (tableRows != null && tableRows.getRows().size() > 0) {
            Map<String, GnValue> entry = null;

            // Ids taken from XML carry the "@+id/" prefix, for example "@+id/price" becomes
            // "price", so they match the column keys.
            if (colName.contains("@+id/"))
                colName = colName.replace("@+id/", "");

            // An index past the last row is logged, and the method returns null.
            if (rowIndex < this.tableRows.getRows().size())
                entry = tableRows.getRows().get(rowIndex);
            else
                Logger.log(Logger.LogGroup.ACTION, TAG, "Invalid row index");

            if (entry != null) {
                // Returns the row map's own entry, so setValue on it changes the stored row.
                // setRowColumnValueByColumnName depends on this.
                for (Map.Entry<String, GnValue> column : entry.entrySet()) {
                    if (column.getKey() != null && column.getKey().equals(colName)) {
                        return column;
                    }
                }
            }
        }
        Logger.log(Logger.LogGroup.ACTION, TAG, "Row " + rowIndex + " no matching field found for field name :" + colName);
        return null;
    }

    /// <summary>
    /// Get the value of the Map entry by the column name.
    /// </summary>
    /// <param name="rowIndex">Index of the current row.</param>
    /// <param name="colName">Name of the column which is fined in current row.</param>
    /// <returns>Value of the matched column, null if column is not matched.</returns>
    public GnValue getRowColumnValueByColumnName(int rowIndex, String colName) {
        Map.Entry<String, GnValue> entry = getRowColumnByColName(rowIndex, colName);
        if (entry != null)
            return entry.getValue();
        return null;
    }

    /// <summary>
    /// Set the value of the Map entry by the column name.
    /// </summary>
    /// <param name="rowIndex">Index of the current row.</param>
    /// <param name="colName">Name of the column which is fined in current row.</param>
    /// <param name="newGnValue">New value of the matched column.</param>
    public void setRowColumnValueByColumnName(int rowIndex, String colName, GnValue newGnValue) {
        // Nothing is written when the row or the column does not exist.
        Map.Entry<String, GnValue> entry = getRowColumnByColName(rowIndex, colName);
        if (entry != null)
            entry.setValue(newGnValue);
    }

    /// <summary>
    /// Clean all existing controls from the view.
    /// </summary>
    /// <param name="tblColumns">Table columns - contains information mainly about columnIds, dataTypes.</param>
    /// <param name="view">View which will be cleaned recursively.</param>
    public static void cleanDataRecursive(GnTableColumns tblColumns, View view) {
        // The view must be a ViewGroup. Only ListViewCellConfiguration children are cleared, and
        // they are not descended into. Groups are searched recursively, and other widgets keep
        // their data.
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View elem = vg.getChildAt(i);
            if (elem instanceof ListViewCellConfiguration) {
                ((ListViewCellConfiguration) elem).clearData();
            } else if (elem instanceof ViewGroup) {
                cleanDataRecursive(tblColumns, elem); //recursive clearing subitems
            } else if (elem instanceof GnWidgetDataChanges) {
                //Other widgets are not cleaned
            }
        }
    }

    /// <summary>
    /// Map the row to hash map.
    /// </summary>
    /// <param name="view">View which contains parsed elements.</param>
    private void rowToHashMap(View view) {
        // The lookup is built only the first time a view is seen. The cache is cleared when
        // setAdapterData is called.
        if (this.rowsWithElements.get(view) == null) {
            HashMap<String, Object> widgetsForRow = getChildElements(view);
            this.rowsWithElements.put(view, widgetsForRow);
        }
    }

    /// <summary>
    /// Get all supported elements from current view by checking the layout tag.
    /// </summary>
    /// <param name="view">View which contains parsed elements.</param>
    /// <returns>HasMap with field ID in String and corresponding widget.</returns>
    public static HashMap<String, Object> getChildElements(View view) {
        HashMap<String, Object> widgets = new HashMap<String, Object>();
        ViewGroup vg = (ViewGroup) view;

        // A null view gives an empty map.
        if (vg == null) {
            return widgets;
        }

        for (int k = 0; k < vg.getChildCount(); k++) {
            View elem = vg.getChildAt(k);
            if (elem instanceof GnWidgetDataChanges) {

                // Widgets are keyed by their "android:id" tag with the id prefix removed, and
                // widgets without that tag are skipped. Nested groups are merged into one map, so
                // a later duplicate id replaces an earlier one. A widget that is itself a group is
                // not searched.
                String fieldId = ArrayUtils.getTagValue("android:id", elem.getTag());
                if (fieldId != null)
                    widgets.put(ArrayUtils.stripIdPrefix(fieldId), ((GnWidgetDataChanges) elem));

            } else if (elem instanceof ViewGroup)
                widgets.putAll(getChildElements(elem));
        }
        return widgets;
    }

}
