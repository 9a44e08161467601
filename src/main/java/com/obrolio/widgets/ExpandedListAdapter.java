/*
 * Renders a list value as a vertical stack of child views, one per element, each inflated by
 * LayoutParser from a row layout XML chosen by row parity. invokeObrolioMethod, setupWidget and
 * onSetTagComplete supply the configuration, which affects only later setData calls: row
 * definitions, sort column and order, filters, key column and declared dataType. setData clears
 * the stack and may sort. It then either builds rows through createRows or hands the rows to a
 * filter. For ROWS data, each row's widgets are filled from its row map, and the row view is
 * registered under its key-column value so updateData can refill it and resumeRowDeletion can drop
 * it. Deletion starts in removeRow, which may defer the actual removal to a later
 * resumeRowDeletion call.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnListViewFilter;
import com.obrolio.widgets.internal.GnLwSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpandedListAdapter extends LinearLayout implements Filterable, GnCollectionWidgetDataChanges, GnWidgetDataChanges,
        GnWidgetLifeCycle {

    public static final String TAG = "com.obrolio.widgets.ExpandedListAdapter";

    /**
     * Names of row layouts looked up through StringResources.getLayoutXml. When set, the even and
     * odd names replace rowXmlDefinition for rows at indices 0, 2, 4… and 1, 3, 5… respectively.
     * All three are set by invokeObrolioMethod.
     */
    protected String rowXmlDefinitionOdd;

    protected String rowXmlDefinitionEven;

    protected String rowXmlDefinition;

    protected GnValue data;

    protected DataType dataType;

    private String xmlFilters;

    private String xmlSortingColumn;

    /**
     * Used by setData only when xmlSortingColumn is set. It stays the regular order until
     * gn:sortOrder is read from the tag.
     */
    private String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();

    /**
     * Tag key whose value setupWidget stores in xmlFilters. A non-null value makes setData filter
     * instead of building rows directly.
     */
    private static String ATTRIB_DATA_FILTERS = "gn:data_filters";

    public static final String ATTRIB_ROW_XML_DEFINITION_ODD = "gn:rowXmlDefinitionOdd";

    public static final String ATTRIB_ROW_XML_DEFINITION_EVEN = "gn:rowXmlDefinitionEven";

    public static final String ATTRIB_ROW_XML_DEFINITION = "gn:rowXmlDefinition";

    public static final String ATTRIB_COLUMN_SORTING = "gn:sortColumn";

    public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";

    public static final String ATTRIB_UPDATE_ROWS_KEY_COLUMN = "gn:updateRowsKeyColumn";

    /**
     * Tag keys whose values become TreeNode actions. The first is resolved when removeRow starts,
     * the second 100 ms after resumeRowDeletion finishes.
     */
    public static final String ATTRIB_MEDIA_ON_DELETE_ROW = "gn:act_setOnDeleteRowClick";
    public static final String ATTRIB_MEDIA_AFTER_DELETE_ROW = "gn:act_setAfterRowDeleted";

    /**
     * Snapshot of the full row list, taken by the first getFilter call after setData and cleared
     * by every setData.
     */
    DtRows originaltableRows;

    /**
     * Column whose value identifies a row view in rowReferences. Set from gn:updateRowsKeyColumn.
     */
    private String updateRowsKeyColumn = null;

    private LayoutParser parser;

    private ActionResolver globalEventHandler = null;

    /**
     * Cached row layout XML. It is kept across rows and across setData calls while neither an even
     * nor an odd definition is set.
     */
    String rowXml = null;

    /**
     * Listeners told about every created row. The add method keeps nulls and duplicates out.
     */
    private List<GnTableViewEvents> gnTableViewRecievers = new ArrayList<>();

    /**
     * Maps a key-column value, as text, to the row view filled from that row. A later row with the
     * same key replaces the earlier entry. createRow creates the map on first use.
     */
    HashMap<String, ViewGroup> rowReferences;

    /**
     * The context must be an Activity, since it is cast to one for the LayoutParser that inflates
     * every row.
     */
    public ExpandedListAdapter(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        parser = new LayoutParser((Activity) context, null);
    }

    /**
     * The first call after setData snapshots the current rows into originaltableRows; later calls refill the
     * data's row list from that snapshot, so each filter starts from the full set and not from the
     * previous result. The snapshot holds the same row maps, not copies. Returns null when there
     * is no value.
     */
    @Override
    public Filter getFilter() {
        if (data == null || data.getValue() == null)
            return null;

        if (originaltableRows == null) {
            originaltableRows = new DtRows();
            for (Map x : ((DtRows) data.getValue()).getRows()) {
                originaltableRows.getRows().add(x);
            }
        } else {
            if (((DtRows) data.getValue()) != null)
                ((DtRows) data.getValue()).getRows().clear();

            if (originaltableRows != null) {
                for (Map x : originaltableRows.getRows()) {
                    ((DtRows) data.getValue()).getRows().add(x);
                }
            }
        }

        // The filter gets the row list that was just refilled, and this widget in two argument
        // positions.
        return new GnListViewFilter(StorageHandler.getInstance().getContext(), this, this,
                (DtRows) data.getValue(), 0);
    }

    public interface RemoveRowClickListener {
        public void onRemoveRowClick(int rowIndex);
    }

    public interface GnTableViewEvents {
        public void onRowCreated(int rowIndex, View rowElement, Object data);
    }

    /**
     * Ignores null and any listener already present by equals, so each listener is called once per
     * row.
     */
    public void addGnTableViewEventsListener(GnTableViewEvents event) {
        if (event != null) {
            if (gnTableViewRecievers.contains(event)) return;

            gnTableViewRecievers.add(event);
        }

    }

    /**
     * Removes every entry equal to the given listener; a listener that is not present leaves the
     * list unchanged.
     */
    public void removeGnTableViewEventsListener(GnTableViewEvents event) {
        if (event != null) {
            if (!gnTableViewRecievers.contains(event))
                return;

            Iterator<GnTableViewEvents> iterator = gnTableViewRecievers.iterator();

            while (iterator.hasNext()) {
                GnTableViewEvents x = iterator.next();
                if (event.equals(x))
                    iterator.remove();
            }
        }
    }

    public void clearGnTableViewEventsListeners() {
        gnTableViewRecievers.clear();
    }

    /**
     * createRow calls this right after parsing and before its null check, so rowElement can be
     * null. data is the row map or the MediaAddress for that row.
     */
    public void dispatchGnTableViewEventsListeners(int rowIndex, View rowElement, Object data) {
        //Create array during placement of each row, to not mess up list of recievers.
        ArrayList<GnTableViewEvents> tempList = new ArrayList();
        tempList.addAll(gnTableViewRecievers);
        Iterator<GnTableViewEvents> iterator = tempList.iterator();
        while (iterator.hasNext()) {
            GnTableViewEvents x = iterator.next();
            x.onRowCreated(rowIndex, rowElement, data);
        }
    }

    /**
     * Builds one child per element, counting from 0 so the first row takes the even layout. AUDIO
     * uses media addresses, ROWS uses row maps, and other datatypes build nothing. Binding inside
     * createRow follows the declared dataType field, not g's datatype.
     */
    public void createRows(GnValue g) {
        int i = 0;
        switch (g.getDatatype()) {
            case AUDIO:
                for (MediaAddress m : ((DtMedia) g.getValue()).getMediaAddress()) {
                    createRow(i, m);
                    i++;
                }
                break;
            case ROWS:
                for (Map u : ((DtRows) g.getValue()).getRows()) {
                    createRow(i, u);
                    i++;
                }
                break;
        }
    }

    /**
     * Inflates one row and notifies listeners. For a declared ROWS widget it also sets up tagged
     * rows, fills their widgets from the row map, registers the view under its key and runs
     * onRowCreated actions. Finally it appends the view with the row's own width and height.
     */
    private void createRow(int rowCounter, Object data) {
        if (rowReferences == null) {
            rowReferences = new HashMap<>();
            rowReferences = new HashMap<String, ViewGroup>();
        }

        // Example: with only rowXmlDefinition and rowXmlDefinitionOdd set, row 2 uses
        // rowXmlDefinition and row 3 uses the odd definition.
        String callXmlDefinition = rowXmlDefinition;
        if (rowCounter % 2 == 0) {
            if (rowXmlDefinitionEven != null)
                callXmlDefinition = rowXmlDefinitionEven;
        } else {
            if (rowXmlDefinitionOdd != null) {
                callXmlDefinition = rowXmlDefinitionOdd;
            }
        }

        final String definition = callXmlDefinition;

        // The timing logged below covers only loading and validating the row XML, not parsing it
        // into views.
        long t1 = System.currentTimeMillis();

        // the row xml is only reused when there are no separate even/odd definitions
        if (rowXml == null || rowXmlDefinitionEven != null || rowXmlDefinitionOdd != null) {
            rowXml = StringResources.getInstance().getLayoutXml(definition);
            ViewUtils.validateXml(rowXml);
        }

        long t2 = System.currentTimeMillis();
        Logger.log(Logger.LogGroup.SPEED, TAG, "createRow parsing END: " + (t2 - t1));



        View rowView = parser.parse(callXmlDefinition, rowXml);
        dispatchGnTableViewEventsListeners(rowCounter, rowView, data);
        if (rowView != null) {

            // Only ROWS data is bound to widgets, and the row root must then be a ViewGroup. For
            // AUDIO the parsed view is appended as is.
            if (dataType == DataType.ROWS) {

                ViewGroup parent = (ViewGroup) rowView;
                // Tagged rows get their widgets set up by the global handler before data is
                // filled, so globalEventHandler must already be set.
                if (parent.getTag() != null)
                    globalEventHandler.setupWidgets(parent);

                HashMap x = ((HashMap) data);
                HashMap<String, GnWidgetDataChanges> dataChangeWidgets = new HashMap<>();
                dataChangeWidgets = fillRowDataRecursive(parent, x, dataChangeWidgets);
                // NUMBER keys are stored as String.valueOf of the number and TEXT keys as the
                // text, matching how updateData compares them. A key of any other type is stored
                // under a null key.
                if (x.get(updateRowsKeyColumn) != null) {
                    String updateRowsKeyColumnValue = null;
                    if (((GnValue) x.get(updateRowsKeyColumn)).getDatatype() == DataType.NUMBER)
                        updateRowsKeyColumnValue = String.valueOf(((GnValue) x.get(updateRowsKeyColumn)).getValue(DtNumber.class).getNumber());
                    else if (((GnValue) x.get(updateRowsKeyColumn)).getDatatype() == DataType.TEXT)
                        updateRowsKeyColumnValue = ((GnValue) x.get(updateRowsKeyColumn)).getValue(DtText.class).getText();

                    rowReferences.put(updateRowsKeyColumnValue, parent);
                }

                // Runs after filling, so the actions see the row's widgets with their data.
                if (parent.getTag() != null)
                    globalEventHandler.runActionsByTag(parent, "gn:event_onRowCreated");
            }

            // rowView must carry layout params from parsing, since their width and height are
            // copied into the new LinearLayout params.
            this.addView(rowView, new LayoutParams(
                    rowView.getLayoutParams().width, rowView.getLayoutParams().height));
        }
    }

    /**
     * Stored by removeRow and read by resumeRowDeletion, so a deferred deletion removes the row
     * chosen when removeRow ran.
     */
    int lastRowIndexForDelete;

    /**
     * The on-delete action runs first. If it leaves globalEventHandler.whileActive set, the flag
     * is cleared and the deletion waits until resumeRowDeletion is called; otherwise the row is
     * removed at once. globalEventHandler must be set, since its flag is read on every call.
     */
    public void removeRow(int rowIndex) {

        if (ArrayUtils.hasTagKey(ATTRIB_MEDIA_ON_DELETE_ROW, getTag())) {
            TreeNode action = new TreeNode(ATTRIB_MEDIA_ON_DELETE_ROW, ArrayUtils.getTagValue(ATTRIB_MEDIA_ON_DELETE_ROW, getTag()));

            globalEventHandler.resolveAction(action, ExpandedListAdapter.this);
        }

        lastRowIndexForDelete = rowIndex;

        if (globalEventHandler.whileActive) {
            globalEventHandler.whileActive = false;
            return;
        }

        resumeRowDeletion();

    }

    /**
     * Removes the child view at the stored index; an index out of range is logged and ignored. For
     * AUDIO the media address at the same index is removed too, and an emptied list sets the value
     * to null. For ROWS the row at that index and its key reference are removed too, so later
     * index-based deletes hit the right rows.
     */
    public void resumeRowDeletion() {
        // Taken before removal so the same view can be found among the rowReferences values
        // afterwards.
        View removedRow = this.getChildAt(lastRowIndexForDelete);
        try {
            this.removeViewAt(lastRowIndexForDelete);
        } catch (Exception ex) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "No index to delete.");
        }

        if (data == null)
            return;

        switch (data.getDatatype()) {
            case AUDIO:
                DtMedia d = (DtMedia) data.getValue();

                try {
                    d.getMediaAddress().remove(lastRowIndexForDelete);
                } catch (Exception ex) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Too many clicks skipping removal of wrong index.");
                }

                if (d.getMediaAddress().size() == 0)
                    data.setValue(null);

                break;
            case ROWS:
                try {
                    data.getValue(DtRows.class).getRows().remove(lastRowIndexForDelete);
                } catch (Exception ex) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Too many clicks skipping removal of wrong index.");
                }
                // values().remove drops the first entry that maps to this view, keeping its key
                // from pointing at a detached row.
                if (rowReferences != null && removedRow != null)
                    rowReferences.values().remove(removedRow);
                break;
        }


        if (ArrayUtils.hasTagKey(ATTRIB_MEDIA_AFTER_DELETE_ROW, getTag())) {
            final TreeNode action = new TreeNode(ATTRIB_MEDIA_AFTER_DELETE_ROW, ArrayUtils.getTagValue(ATTRIB_MEDIA_AFTER_DELETE_ROW, getTag()));

            // Posting to the main looper with a 100 ms delay runs the action after this call has
            // returned and the view is gone.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(() -> globalEventHandler.resolveAction(action, ExpandedListAdapter.this), 100);
        }
    }

    /**
     * Forwards its fixed index to a RemoveRowClickListener and ignores clicks within 1000 ms of
     * the last accepted one.
     */
    public class RemoveRowClick implements OnClickListener {
        long lastClickTime = 0;
        RemoveRowClickListener doubleClickListener = null;
        int index = 0;

        RemoveRowClick(RemoveRowClickListener doubleClickListener, int index) {
            this.index = index;
            this.doubleClickListener = doubleClickListener;
        }

        @Override
        public void onClick(View v) {
            final long clickTime = SystemClock.elapsedRealtime();

            // Example: after a click accepted at 5000 ms, a click at 5800 ms is dropped (800 <
            // 1000) and one at 6100 ms passes. lastClickTime starts at 0, so the first click
            // passes once uptime exceeds one second.
            if (clickTime - lastClickTime < 1000) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            doubleClickListener.onRemoveRowClick(index);
        }

    }

    /**
     * Clears views, data and the filter snapshot before checking input. A null value or null
     * content therefore leaves an empty widget and returns false.
     */
    @Override
    public boolean setData(GnValue data) {
        removeAllViews();

        this.data = null;
        originaltableRows = null;

        if (data == null || data.getValue() == null)
            return false;

        this.data = data;


        // sortInternal wraps the same DtRows in a new GnValue, so once a sort column is set,
        // this.data is not the caller's object.
        if (xmlSortingColumn != null)
            this.data = sortInternal(xmlSortOrder, xmlSortingColumn);

        // With filters, getFilter snapshots the rows and no rows are created here. Filter.filter
        // runs asynchronously, so its results are published after setData returns.
        if (xmlFilters != null) {
            Filter filter = getFilter();
            filter.filter(xmlFilters);
        } else {
            long t1 = System.currentTimeMillis();
            createRows(this.data);

            long t2 = System.currentTimeMillis();
            Logger.log(Logger.LogGroup.SPEED, TAG, "setData createRow END: " + (t2 - t1));
        }

        return true;
    }


    /**
     * The argument is not read. Registered row views are refilled from the current rows by
     * matching the key column; without registered rows or data nothing happens, and rows without
     * a value in the key column are skipped.
     */
    @Override
    public void updateData(GnValue data) {
        if (rowReferences == null || this.data == null || this.data.getValue() == null)
            return;

        Iterator<Map.Entry<String, ViewGroup>> itr = rowReferences.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, ViewGroup> entry = itr.next();

            // Each registered key scans every row. A key that matches several rows refills its
            // view once per match, and the last match wins.
            for (Map<String, GnValue> row : this.data.getValue(DtRows.class).getRows()) {
                boolean isCorrectRow = false;
                GnValue value = row.get(updateRowsKeyColumn);
                if (value == null || value.getValue() == null)
                    continue;

                if (value.getDatatype() == DataType.TEXT)
                    isCorrectRow = value.getValue(DtText.class).getText().equals(entry.getKey());
                else if (value.getDatatype() == DataType.NUMBER)
                    isCorrectRow = String.valueOf(value.getValue(DtNumber.class).getNumber()).equals(entry.getKey());

                if (isCorrectRow)
                    fillRowDataRecursive(entry.getValue(), (HashMap<String, GnValue>) row, null);
            }
        }
    }


    @Override
    public boolean addData(GnValue data) {

        return false;
    }

    @Override
    public GnValue getData() {
        // Returns null and logs when no dataType was declared. AUDIO builds a new value converted
        // through DataService, left without a value when data is null. ROWS returns the held value
        // itself, which is null after a rejected setData. Any other declared type gets a value
        // holding only the type.
        if (dataType == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + ArrayUtils.getTagValue("android:id", getTag()) + ")");
            return null;
        }

        GnValue value = new GnValue();
        value.setDatatype(dataType);

        switch (dataType) {
            case AUDIO:
                if (data != null) {
                    value.setValue(DataService.convertValue(DataType.AUDIO, data).getValue());
                }

                break;
            case ROWS:
                value = this.data;
                break;
        }

        return value;
    }

    /**
     * setData filters only if this ran before it, since xmlFilters is read there.
     */
    @Override
    public void setupWidget() {
        xmlFilters = ArrayUtils.getTagValue(ATTRIB_DATA_FILTERS, getTag());
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {
    }

    /**
     * No layout or storage configuration is provided; both methods return null.
     */
    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        //NOT IN USE
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver globalEventHandler) {
        this.globalEventHandler = globalEventHandler;
    }

    @Override
    public void onAllMethodsInvoked(View widget) {
        //NOT IN USE
    }

    /**
     * Derives the declared dataType from the finished tag; createRow and getData both depend on
     * it.
     */
    @Override
    public void onSetTagComplete(Object widget) {
        dataType = DataType.getDatatypeOfWidget(StorageHandler.getInstance().getContext(), this, null);
    }

    /**
     * Dispatches on attrValue. Row definitions take their value from packageContext, the sort
     * column and order are read from the widget's tag, and the key column is packageContext as is.
     * Returns true when the attribute is handled and false otherwise.
     */
    @Override
    public boolean invokeObrolioMethod(String attrKey, View invokee, String attrValue, String packageContext, LayoutParser parser) {
        switch (attrValue) {
            case ATTRIB_ROW_XML_DEFINITION:
                rowXmlDefinition = new SpannableStringBuilder(packageContext).toString();
                return true;
            case ATTRIB_ROW_XML_DEFINITION_ODD:
                rowXmlDefinitionOdd = new SpannableStringBuilder(packageContext).toString();
                return true;
            case ATTRIB_ROW_XML_DEFINITION_EVEN:
                rowXmlDefinitionEven = new SpannableStringBuilder(packageContext).toString();
                return true;
            case ATTRIB_COLUMN_SORTING:
                xmlSortingColumn = ArrayUtils.getTagValue(ATTRIB_COLUMN_SORTING, getTag());
                return true;
            case ATTRIB_COLUMN_SORT_ORDER:
                xmlSortOrder = ArrayUtils.getTagValue(ATTRIB_COLUMN_SORT_ORDER, getTag());
                return true;
            case ATTRIB_UPDATE_ROWS_KEY_COLUMN:
                updateRowsKeyColumn = packageContext;
                return true;
            default:
                return false;
        }
    }


    private DtRows cloneDtRows(GnValue g) {
        return cloneDtRows((DtRows) g.getValue());
    }

    /**
     * Shallow copy: each row map is cloned, but the GnValue objects inside are shared. A null
     * input gives an empty DtRows.
     */
    private DtRows cloneDtRows(DtRows rows) {
        DtRows to = new DtRows();
        if (rows == null)
            return to;

        for (Map x : rows.getRows()) {
            HashMap<String, GnValue> u = (HashMap<String, GnValue>) ((HashMap) x).clone();
            to.addRow(u);
        }
        return to;
    }

    public ActionResolver getGlobalEventHandler() {
        return globalEventHandler;
    }

    /**
     * Walks the view tree depth-first and gives each GnWidgetDataChanges widget the value of the
     * column named by its id; a missing column passes null to setData. Widgets that implement the
     * interface are not descended into. refs is only passed along and returned.
     */
    private HashMap<String, GnWidgetDataChanges> fillRowDataRecursive(ViewGroup rowParent, HashMap<String, GnValue> data, HashMap<String, GnWidgetDataChanges> refs) {

        for (int i = 0; i < rowParent.getChildCount(); i++) {
            View widget = rowParent.getChildAt(i);

            if (widget instanceof GnWidgetDataChanges) {

                GnWidgetDataChanges changes = (GnWidgetDataChanges) widget;
                String id = ArrayUtils.getTagValue("android:id", ((View) changes).getTag());

                if (id != null) {
                    // An id without "/" is the column name itself.
                    String colName = id.contains("/") ? id.split("/")[1] : id;

                    // handle the special case of the rowId column,
                    // which is filled from the _id column
                    if (colName.equals("rowId"))
                        colName = "_id";

                    GnValue gnDataRow = data.get(colName);
                    changes.setData(gnDataRow);
                }

            } else if (widget instanceof ViewGroup) {
                refs = fillRowDataRecursive((ViewGroup) widget, data, refs);
            }
        }

        return refs;
    }

    /**
     * Returns null without data. Otherwise the first row's column type decides: NUMBER sorts
     * numerically, and any other type, a missing column or an empty list sorts as text. The result
     * is a new ROWS value wrapping the same DtRows object.
     */
    public GnValue sortInternal(String order, String colName) {
        if (data == null)
            return null;

        DtRows rows = ((DtRows) data.getValue());
        GnLwSort gnLwSort = new GnLwSort();

        if (rows != null && rows.getRows().size() > 0 && rows.getRows().get(0).get(colName) != null
                && rows.getRows().get(0).get(colName).getDatatype() == DataType.NUMBER)
            gnLwSort.sortRowsByNumber(rows, GnLwSort.SortOrder.getEnumByValue(order), colName);
        else
            gnLwSort.sortRowsByTextColumn(rows, GnLwSort.SortOrder.getEnumByValue(order), colName);

        GnValue v = new GnValue();
        v.setDatatype(DataType.ROWS);
        v.setValue(rows);
        return v;
    }

    /**
     * setData rebuilds all row views. The configured xmlSortingColumn is left out for this call,
     * so the requested sort is kept.
     */
    public void sortData(String order, String colName) {
        String configuredSortingColumn = xmlSortingColumn;
        xmlSortingColumn = null;
        setData(sortInternal(order, colName));
        // Restored so later setData calls sort by the configured column again.
        xmlSortingColumn = configuredSortingColumn;
    }

}
