/*
 * A drop-down whose entries come from a local string table, from database rows or column cells, or
 * from comma-separated text, and whose selection is read back as a typed value.
 * invokeObrolioMethod stores the colour, size, zero-item and number-format settings, and
 * onSetTagComplete records the layout height. When no entries are loaded yet, onAllMethodsInvoked
 * and setupWidget build them. setData builds a list that setDropdownData installs through
 * ItemAdapter, which draws each entry with the stored colour and size. getData maps the selected
 * position back into data and skips the zero item.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.NumberUtils;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drop-down filled from a local string table (gn:s_sourceType="local", gn:data_source_key_local)
 * or from database rows. With gn:s_zeroItem the first entry is a "nothing selected" item shown
 * with that string; position 0 then gives no value.
 */
public class GnDropDown extends Spinner implements GnWidgetDataChanges, GnWidgetLifeCycle, GnSelectionWidget {

    private static final String TAG = GnDropDown.class.getName();

    public static String SOURCE_TYPE_LOCAL = "local";
    public static String SOURCE_TYPE_DB = "db";

    /**
     * The entries in spinner order: spinner position i is data.get(i), which getData and
     * setSelectedItem rely on.
     */
    protected List<DropdownData> data;
    protected ArrayAdapter<DropdownData> spinnerAdapter;
    protected Context context;
    /**
     * Set once a non-empty list is installed; it keeps onAllMethodsInvoked and setupWidget from
     * rebuilding the list.
     */
    protected boolean isDataLoad = false;
    /**
     * 0 means no colour has been set, and ItemAdapter then keeps the row layout's own colours.
     */
    protected int textColor = 0;
    /**
     * 0 means the rows keep the layout's text size.
     */
    protected float textSize = 0;
    /**
     * The colour from the layout, restored by validationError(false).
     */
    protected int originalColor = 0;
    /**
     * The string key of the zero item's text; null means there is no zero item.
     */
    protected String zeroItemResourceId;
    protected String selectedItemResourceId;

    private String decimalFormat;
    /**
     * The height the layout asked for, kept so it can be restored after an empty list has shrunk
     * the drop-down to one line.
     */
    private int attributeHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Row colours captured from the first inflated row and reused while textColor is 0.
     */
    private ColorStateList defaultTextColors;

    public GnDropDown(Context context, int orientationMode) {
        // orientationMode is not used; the spinner always opens as a drop-down list.
        super(context, Spinner.MODE_DROPDOWN);
        this.context = context;
    }

    public GnDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public List<DropdownData> getDropdownData() {
        return data;
    }

    public void setDropdownData(List<DropdownData> data) {
        this.data = data;
        // An empty list removes the adapter and leaves isDataLoad unchanged, so the widget can
        // still be filled later.
        if (data == null || data.isEmpty()) {
            spinnerAdapter = null;
            setAdapter(null);
            setEmptyDropdownHeight();
            return;
        }
        restoreHeightToAttibuteValue();
        // The format is applied to the entries themselves before the adapter is built on that same
        // list.
        setDecimalFormat();
        spinnerAdapter = new ItemAdapter(context, data);
        setAdapter(spinnerAdapter);
        isDataLoad = true;
    }

    public boolean isDataLoad() {
        return isDataLoad;
    }

    public void setDataLoad(boolean isDataLoad) {
        this.isDataLoad = isDataLoad;
    }

    public boolean isZeroItemEventEnabled() {
        // A missing value, or any value other than "true" in any case, reads as false.
        return Boolean.parseBoolean(ArrayUtils.getTagValue("gn:zeroItemEvent", getTag()));
    }

    /**
     * Shows the closed drop-down's text in red while its value is invalid.
     */
    public void validationError(boolean error) {
        // The adapter must redraw because the colour is applied only when rows are bound.
        textColor = error ? Color.RED : originalColor;
        if (spinnerAdapter != null) {
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    public void restoreHeightToAttibuteValue() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Params are changed only when needed, avoiding a needless relayout.
        if (params != null && params.height != attributeHeight) {
            params.height = attributeHeight;
            setLayoutParams(params);
        }
    }

    /**
     * Without entries the drop-down keeps the height of one line, so it stays visible.
     */
    public void setEmptyDropdownHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
        // 48 dp, for example 144 px at density 3.0, keeps one line visible even with no rows.
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
    }

    /**
     * NUMBER entries are shown in gn:s_decimalFormat with the locale's decimal separator.
     */
    public void setDecimalFormat() {
        String dataType = ArrayUtils.getTagValue("gn:dataType", getTag());
        // Only NUMBER drop-downs with gn:s_decimalFormat are reformatted, and non-numeric values
        // stay as they are.
        if (data == null || decimalFormat == null || !DataType.NUMBER.getValue().equals(dataType)) {
            return;
        }
        for (DropdownData item : data) {
            if (item.getValue() != null && NumberUtils.isNumeric(item.getValue().toString())) {
                // The localised text replaces the entry's value, which is why getData turns a
                // comma back into a point before parsing.
                item.setValue(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, item.getValue().toString())));
            }
        }
    }

    private boolean hasZeroItem() {
        // The zero item is the first entry with a null key, as setData builds it.
        return zeroItemResourceId != null && data != null && !data.isEmpty() && data.get(0).getKey() == null;
    }

    @Override
    public boolean setSelectedItem(int index) {
        // Out-of-range indexes are refused rather than passed to setSelection.
        if (spinnerAdapter == null || index < 0 || index >= spinnerAdapter.getCount()) {
            return false;
        }
        setSelection(index);
        return true;
    }

    /**
     * Selects the first entry whose key (a pointer's row id) or shown value matches; a null value
     * selects the first entry.
     */
    @Override
    public boolean setSelectedItem(GnValue value) {
        if (spinnerAdapter == null || data == null) {
            return false;
        }
        if (value == null || value.getValue() == null) {
            // No value selects position 0, which is the zero item when there is one, but still
            // reports false.
            setSelection(0);
            return false;
        }
        // A pointer is matched by its row id and shown text, an enum by its current key, and any
        // other value by its text.
        String key = value.getValue() instanceof DtPointer ? ((DtPointer) value.getValue()).getId() : null;
        String text = value.getValue() instanceof DtPointer ? ((DtPointer) value.getValue()).getValueAsString()
                : value.getValue() instanceof DtEnum ? ((DtEnum) value.getValue()).getCurrentKey() : value.valueToString();
        for (int i = 0; i < data.size(); i++) {
            DropdownData item = data.get(i);
            // Keys compare exactly with the pointer id, or with the text ignoring case; for
            // example, an entry keyed "Red" is found by the text "red".
            boolean keyMatches = item.getKey() != null && (item.getKey().equals(key) || item.getKey().equalsIgnoreCase(text));
            // Shown values are compared with the text ignoring case, using the current locale's
            // text for localised entries.
            boolean valueMatches = item.getValue() != null && text != null && shownValue(item).equalsIgnoreCase(text);
            if (keyMatches || valueMatches) {
                setSelection(i);
                return true;
            }
        }
        // When nothing matches, the current selection is left unchanged.
        return false;
    }

    /**
     * Builds the entries: a local source reads the gn:data_source_key_local table, a database
     * source the rows (column gn:displayColumns, else the value's column, else the first one).
     */
    @Override
    public boolean setData(GnValue value) {
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: "
                + (value == null ? "NULL" : value.getDatatype()) + "): " + (value == null ? "NULL" : value.valueToString()));
        List<DropdownData> list = new ArrayList<>();
        // The zero item is rebuilt on every call, so it always stays at position 0.
        if (zeroItemResourceId != null) {
            // The null key is what marks this entry as the zero item for hasZeroItem and getData.
            DropdownData zero = new DropdownData(null, StringResources.getInstance().getString(zeroItemResourceId));
            zero.setStringResourceId(zeroItemResourceId);
            list.add(zero);
        }
        String source = ArrayUtils.getTagValue("gn:s_sourceType", getTag());
        if (SOURCE_TYPE_LOCAL.equals(source)) {
            String table = ArrayUtils.getTagValue("gn:data_source_key_local", getTag());
            // Without a table, only the zero item (if any) is shown and false is returned.
            if (table == null) {
                setDropdownData(list);
                return false;
            }
            String[] labels = StringResources.getInstance().getLabels(table);
            String[] values = StringResources.getInstance().getValues(table);
            for (int i = 0; i < values.length; i++) {
                // Each label doubles as key and string resource id for its index, and the value is
                // the key when there is no label. For example, with two labels and three values,
                // the third entry is keyed by its value and has no resource id.
                DropdownData item = new DropdownData(labels != null && i < labels.length ? labels[i] : values[i], values[i]);
                item.setStringResourceId(labels != null && i < labels.length ? labels[i] : null);
                list.add(item);
            }
        } else if (value != null && value.getValue() instanceof DtRows) {
            String column = ArrayUtils.getTagValue("gn:displayColumns", getTag());
            // Without gn:displayColumns the value's column id picks the cell; otherwise only the
            // first listed column is used, so "name, city" shows name.
            if (column == null) {
                column = value.getColumn_Id();
            } else {
                column = column.split(",")[0].trim();
            }
            for (Map<String, GnValue> row : ((DtRows) value.getValue()).getRows()) {
                // With no column known, the row's first value in map order is shown; rows that
                // lack the chosen column are skipped.
                GnValue cell = column != null ? row.get(column) : row.values().iterator().next();
                if (cell == null) {
                    continue;
                }
                GnValue id = row.get("_id");
                // The key is the row's _id cell when present, otherwise the row id carried by the
                // cell; getData turns it into the pointer id.
                String key = id != null && id.getValue() != null ? id.valueToString() : cell.getContainingRow_Id();
                DropdownData item = new DropdownData(key, itemValue(cell));
                item.setTable(cell.getTable_Id());
                list.add(item);
            }
        } else if (value != null && value.getValue() instanceof DtRowsColumn) {
            for (GnValue cell : ((DtRowsColumn) value.getValue()).getRowsColumn()) {
                DropdownData item = new DropdownData(cell.getContainingRow_Id(), itemValue(cell));
                item.setTable(cell.getTable_Id());
                list.add(item);
            }
        } else if (value != null && value.getValue() != null) {
            // Any other value is split at commas, and each trimmed part is both key and shown
            // text; for example, "a, b" gives entries a and b.
            for (String text : value.valueToString().split(",")) {
                list.add(new DropdownData(text.trim(), text.trim()));
            }
        }
        setDropdownData(list);
        // Returns true even when the list holds only the zero item.
        return true;
    }

    private static Object itemValue(GnValue cell) {
        // Pointers show their referenced text, while enums stay objects so that shownValue and
        // getData can use their localised value and key.
        if (cell.getValue() instanceof DtPointer) {
            return ((DtPointer) cell.getValue()).getValueAsString();
        }
        if (cell.getValue() instanceof DtEnum) {
            return cell.getValue();
        }
        return cell.valueToString();
    }

    @Override
    public boolean addData(GnValue value) {
        if (value == null || value.getValue() == null) {
            return false;
        }
        // A new list and a new adapter are built rather than appending to the entries already
        // shown.
        List<DropdownData> list = data != null ? new ArrayList<>(data) : new ArrayList<DropdownData>();
        list.add(new DropdownData(value.getContainingRow_Id(), itemValue(value)));
        setDropdownData(list);
        return true;
    }

    /**
     * A local source gives TEXT (ENUM, STATUS or NUMBER by gn:dataType), a database source a
     * POINTER to the selected row (ENUM or NUMBER by gn:dataType). The zero item gives no value.
     */
    @Override
    public GnValue getData() {
        GnValue result = new GnValue();
        String dataType = ArrayUtils.getTagValue("gn:dataType", getTag());
        // Because spinner position and data index match, the selection is looked up directly; a
        // position out of range gives no value.
        DropdownData selected = getSelectedItemPosition() >= 0 && data != null && getSelectedItemPosition() < data.size()
                ? data.get(getSelectedItemPosition()) : null;
        if (selected != null && getSelectedItemPosition() == 0 && hasZeroItem()) {
            selected = null;
        }
        boolean local = SOURCE_TYPE_LOCAL.equals(ArrayUtils.getTagValue("gn:s_sourceType", getTag()));
        if (DataType.ENUM.getValue().equals(dataType)) {
            result.setDatatype(DataType.ENUM);
            if (selected != null) {
                // An enum entry keeps its DtEnum; any other entry becomes an enum of its key.
                result.setValue(selected.getValue() instanceof DtEnum ? selected.getValue() : new DtEnum(selected.getKey()));
            }
        } else if (DataType.NUMBER.getValue().equals(dataType)) {
            result.setDatatype(DataType.NUMBER);
            // The comma is replaced by a point before parsing, so a localised "1,5" gives 1.5.
            if (selected != null && selected.getValue() != null && NumberUtils.isNumeric(selected.getValue().toString().replace(",", "."))) {
                result.setValue(new DtNumber(Double.parseDouble(selected.getValue().toString().replace(",", "."))));
            }
        } else if (local && DataType.STATUS.getValue().equals(dataType)) {
            result.setDatatype(DataType.STATUS);
            if (selected != null) {
                // Checked when the key is "true" or the value is "yes" or "true". These compare
                // exactly, so "Yes" gives false.
                result.setValue(new DtStatus("true".equals(selected.getKey()) || "yes".equals(selected.getValue()) || "true".equals(selected.getValue())));
            }
        } else if (local) {
            result.setDatatype(DataType.TEXT);
            if (selected != null) {
                // Local TEXT stores the shown text, which for a localised entry is the current
                // locale's text.
                result.setValue(new DtText(shownValue(selected)));
            }
        } else {
            // A non-local source with any other or no gn:dataType, STATUS included, yields a
            // pointer holding the entry's key and value.
            result.setDatatype(DataType.POINTER);
            if (selected != null) {
                DtPointer pointer = new DtPointer();
                pointer.setId(selected.getKey());
                pointer.setValue(selected.getValue());
                result.setValue(pointer);
            }
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + result.getDatatype() + "): " + result.getValue());
        return result;
    }

    /**
     * A localised entry (a map of locale code to text) shows the current locale's text.
     */
    static String shownValue(DropdownData item) {
        Object value = item.getValue();
        if (value instanceof HashMap) {
            // A missing locale gives empty text rather than falling back to another language.
            Object text = ((HashMap) value).get(ObrolioLauncherApplication.getLocaleCode());
            return text == null ? "" : text.toString();
        }
        if (value instanceof DtEnum) {
            return ((DtEnum) value).getCurrentLocalizedValue();
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public void setupWidget() {
        // A local list does not depend on a value, so it is built here when nothing is loaded yet.
        if (SOURCE_TYPE_LOCAL.equals(ArrayUtils.getTagValue("gn:s_sourceType", getTag())) && !isDataLoad) {
            setData(null);
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver resolver) {
    }

    @Override
    public void onSetTagComplete(Object widget) {
        if (getLayoutParams() != null) {
            // Remembers the layout height before an empty list changes it to wrap_content.
            attributeHeight = getLayoutParams().height;
        }
    }

    @Override
    public boolean invokeObrolioMethod(String appId, View view, String attrName, String attrValue, LayoutParser parser) {
        switch (attrName) {
            case "android:textColor":
            case "gn:textColor":
                // The parsed colour is also kept as the one to restore after a validation error.
                textColor = Color.parseColor(attrValue);
                originalColor = textColor;
                return true;
            case "android:textSize":
            case "gn:textSize":
                // A trailing lowercase unit is cut off, so "16sp" gives 16; setTextSize then uses
                // the number as scaled pixels.
                textSize = Float.parseFloat(attrValue.replaceAll("[a-z]+$", ""));
                return true;
            case "gn:s_zeroItem":
                zeroItemResourceId = attrValue;
                return true;
            case "gn:s_selectedItem":
                selectedItemResourceId = attrValue;
                return true;
            case "gn:s_decimalFormat":
                decimalFormat = attrValue;
                return true;
            case "gn:s_sourceType":
            case "gn:data_source_key_local":
            case "gn:displayColumns":
            case "gn:zeroItemEvent":
                // These are read from the tag later, so they are only claimed as handled here.
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAllMethodsInvoked(View view) {
        // With a zero item set, a list is built at once so the zero item shows before any data
        // arrives.
        if (zeroItemResourceId != null && !isDataLoad) {
            setData(null);
        }
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * Shows each entry's localised value in the spinner_item row, in the widget's text colour and
     * size.
     */
    class ItemAdapter extends ArrayAdapter<DropdownData> {

        ItemAdapter(Context context, List<DropdownData> items) {
            super(context, R.layout.spinner_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bind(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bind(position, convertView, parent);
        }

        private View bind(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only a newly inflated row is used to capture the
            // default colours.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false));
            if (convertView == null) {
                defaultTextColors = view.getTextColors();
            }
            view.setText(shownValue(getItem(position)));
            // The colour is set in both branches because recycled rows keep the last colour given
            // to them, such as red after a validation error.
            if (textColor != 0) {
                view.setTextColor(textColor);
            } else if (defaultTextColors != null) {
                view.setTextColor(defaultTextColors);
            }
            if (textSize != 0) {
                view.setTextSize(textSize);
            }
            return view;
        }
    }
}
