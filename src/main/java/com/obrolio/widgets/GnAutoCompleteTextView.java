/*
 * Wraps an AutoCompleteTextView and a clear button in a FrameLayout and drives them from the "gn:"
 * keys of the view's tag map. setData turns a GnValue (database rows, a rows-column, a
 * string-resource table or a list of DtIBeacon) into a sorted list of DropdownData that backs the
 * suggestions adapter. Picking an item from the list, or matching a value in setSelectedItem,
 * stores it in selectedData, locks the text field and shows the clear button; getData turns that
 * selection back into a typed GnValue. Configured actions run through the ActionResolver on select
 * and clear, and on typing start and end through a delayed Handler. The text field and clear
 * button exist only after setContentView, which onSetTagComplete calls, so every method that
 * touches them depends on that call having run first.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionParser;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.utils.XmlUtils;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.AutoCompleteArrayAdapter;
import com.obrolio.widgets.internal.GnLwSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * State shared across methods: data is the current suggestion list, where null means "no data" and
 * makes a tap open a dialog. selectedData is the chosen item; while it is non-null the text field
 * stays disabled until the clear button or clearSelection resets it.
 */
public class GnAutoCompleteTextView extends FrameLayout implements GnLanguageChange, GnSelectionWidget, GnWidgetDataChanges, GnWidgetLifeCycle {

    private static String TAG = GnAutoCompleteTextView.class.getName();

    /**
     * Tag key naming a layout XML file that replaces the built-in layout. invokeObrolioMethod
     * accepts it without doing anything because checkCustomLayout reads it straight from the tag.
     */
    public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";

    /**
     * View ids, without the "@+id/" prefix, that checkCustomLayout looks for in a custom layout to
     * bind the text field and the clear button.
     */
    public static final String AUTO_COMPLETE_TEXT_VIEW = "autoCompleteTextView";
    public static final String CLEAR_BUTTON = "clearButton";

    /**
     * Pattern passed to NumberUtils.formatNumber for NUMBER items, both when they are built and
     * when they are reformatted after a language change; it is replaced through
     * gn:s_decimalFormat.
     */
    String decimalFormat = "0.00";
    /**
     * Minimum text length before suggestions appear. It is given to the view in setupWidget and
     * also read by the touch listener: with the default 1, tapping an empty field (length 0) does
     * not open the list, while a value of 0 would.
     */
    int completionThreshold = 1;
    // The typing or capitalize watcher added last, replaced on the next checkTypingTimeAction
    private TextWatcher typingWatcher;
    /**
     * Debounce delay in milliseconds, parsed from gn:typingTimeInterval. When it is non-null,
     * checkTypingTimeAction installs the typing watcher instead of the capitalizing one.
     */
    private Long typingTimeInterval = null;
    /**
     * Action text wrapped in a TreeNode and resolved when the debounce delay ends without a
     * further edit.
     */
    private String onTypingEndAction = null;
    /**
     * When false, an edit that leaves the field empty neither runs the typing-start action nor
     * restarts the end timer.
     */
    private boolean triggerOnTypingEndEmptyItem = true;
    /**
     * Action resolved on the first edit of a typing burst; null or empty disables it.
     */
    private String onTypingStartAction = null;
    /**
     * Makes the typing-start action run once per burst. It is set in executeTypingStartAction and
     * reset when the handler processes or discards the end message.
     */
    private boolean typingStartActionExecuted = false;
    /**
     * Resource reference from gn:s_hint. It is resolved and shown only when setDropdownData
     * receives a non-empty list; before that, clearData shows the no-data hint.
     */
    private String hintTextResourceId = null;

    /**
     * Only cleared here, on focus gain; other code reads and sets it through the accessor pair
     * below.
     */
    private boolean isDisableFocusTrigger = false;
    /**
     * When true, text typed but not picked from the list is accepted on focus loss, and getData's
     * pointer branch returns it as TEXT.
     */
    private boolean isAllowNonSelectedItems = false;
    /**
     * Tag key whose value is a string-resource reference for the dialog shown when the field is
     * tapped with no data.
     */
    private static final String ATT_DIALOG_NO_DATA = "gn:dialogNoData";

    /**
     * Public so the hosting code can read it; checkTypingTimeAction may also switch it on from the
     * app config.
     */
    public boolean isAutoCapitalize = false;
    /**
     * Column names taken from a comma-separated tag value, without trimming. For example,
     * "first,last" over a row with first="Ann" and last="Lee" and separator " " gives the item
     * "Ann Lee"; " last", with a leading space, would not match a column key.
     */
    private String[] displayColumns = null;
    private String displayColumnsSeparator = " ";

    /**
     * Applied only inside setDropdownData, so gn:s_sortOrder must arrive before the data to take
     * effect.
     */
    private GnLwSort.SortOrder sortOrder = GnLwSort.SortOrder.REGULAR;

    /**
     * Held as LayoutActivity for getCurrentLayout's view-pager access and as the inflater and
     * adapter context.
     */
    private LayoutActivity context;
    /**
     * Same list object the adapter is built from, so the in-place edits in setDecimalFormat and
     * onLanguageChange change what the list shows.
     */
    private List<DropdownData> data;
    /**
     * Rebuilt every time setDropdownData gets a non-empty list; null until then, which makes both
     * setSelectedItem overloads return false.
     */
    AutoCompleteArrayAdapter<DropdownData> autoCompleteArrayAdapter;

    private Button clearButton;
    private AutoCompleteTextView autoCompleteTextView;

    /**
     * Text-field padding captured from the layout. paddingRight is the right padding used while
     * the clear button is visible; while it is hidden, the right padding mirrors the left.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Chosen item, taken from the adapter on a click or match, or null when nothing is selected.
     * Free text accepted on focus loss only becomes the selection if it matches an item.
     */
    private DropdownData selectedData;

    /**
     * Null until setGlobalEventHandlerReference. Select and clear events check for it, but the
     * typing start and end actions call it directly, so it must be set before any typing action
     * fires.
     */
    ActionResolver globalEvent;

    public boolean isDisableFocusTrigger() {
        return isDisableFocusTrigger;
    }

    public void setDisableFocusTrigger(boolean disableFocusTrigger) {
        isDisableFocusTrigger = disableFocusTrigger;
    }


    /**
     * Only stores the context, which must be a LayoutActivity or the cast throws
     * ClassCastException. No view is inflated here; setContentView does that.
     */
    public GnAutoCompleteTextView(Context context, int layout) {
        super(context);
        this.context = (LayoutActivity) context;
    }

    /**
     * A custom layout wins: when checkCustomLayout returns a view, resId is not used, and the text
     * field and clear button have already been bound inside it by id name. Otherwise resId is
     * inflated and both views are bound by R.id.
     */
    public void setContentView(int resId) {
        View gnAutoComplTextView = checkCustomLayout();
        if (gnAutoComplTextView != null) {
            addView(gnAutoComplTextView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            LayoutInflater layoutInflater
                    = LayoutInflater.from(context);
            View inflatedLayout = layoutInflater.inflate(resId, null);
            addView(inflatedLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
            // Paddings must be saved before hideClearButton runs, because hiding overwrites the
            // right padding with the left one.
            savePaddings();

            clearButton = (Button) findViewById(R.id.clearButton);
            hideClearButton();
        }
    }

    /**
     * Registers the touch, item-click and clear handlers and applies the completion threshold. It
     * dereferences both bound views, so setContentView must have run. A local source type loads
     * its string-resource list right away through setData(null), which the non-database branch of
     * setData accepts.
     */
    @Override
    public void setupWidget() {
        autoCompleteTextView.setOnTouchListener(new DefaultOnTouchListener());
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the item from the adapter at the clicked position; that same object
                // becomes selectedData and is later read by getData.
                selectedData = autoCompleteArrayAdapter.getItem(position);
                // A HashMap value is read as locale code to text, and only the current locale's
                // entry is shown; for example, with {"en":"Yes","de":"Ja"} and locale code "de"
                // the field shows "Ja". Any other value is shown through toString.
                if(selectedData.getValue() instanceof HashMap){
                    HashMap<String,String>localizedVal = (HashMap)selectedData.getValue();
                    autoCompleteTextView.setText(localizedVal.get(ObrolioLauncherApplication.getLocaleCode()));
                }else{
                    autoCompleteTextView.setText(selectedData.getValue().toString());
                }
                // Locks the text until the clear button resets it; setEnabled leaves the field
                // disabled while selectedData is non-null.
                autoCompleteTextView.setEnabled(false);
                if (globalEvent != null && ArrayUtils.hasTagKey("gn:event_onSelectedItem", getTag())) {
                    TreeNode deviceActionTree = new TreeNode(null, null);
                    // Field validation for this widget's android:id runs only on an item click,
                    // before the configured actions; programmatic selection in setSelectedItem
                    // skips it.
                    globalEvent.getWidgetActions().validateFields(GnAutoCompleteTextView.this, ArrayUtils.getTagValue("android:id", getTag()));
                    List<TreeNode> selectedItemNode = ActionParser.parseActions(ArrayUtils.getTagValue("gn:event_onSelectedItem", getTag()), deviceActionTree);
                    globalEvent.runActions(selectedItemNode, GnAutoCompleteTextView.this);
                }

                showClearButton();
            }
        });

        // Resets the selection first, so the onClearedItem actions see an empty widget when they
        // run.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                if (globalEvent != null && ArrayUtils.hasTagKey("gn:event_onClearedItem", getTag())) {
                    TreeNode deviceActionTree = new TreeNode(null, null);
                    List<TreeNode> selectedItemNode = ActionParser.parseActions(ArrayUtils.getTagValue("gn:event_onClearedItem", getTag()), deviceActionTree);
                    globalEvent.runActions(selectedItemNode, GnAutoCompleteTextView.this);
                }
            }
        });

        // The view's own threshold is set here from whatever completionThreshold holds at this
        // point; later changes affect only the touch listener.
        autoCompleteTextView.setThreshold(completionThreshold);

        // Source type "local" needs no incoming value: setData(null) takes the resource-table
        // branch.
        if (GnDropDown.SOURCE_TYPE_LOCAL.equals(ArrayUtils.getTagValue("gn:s_sourceType", getTag())))
            this.setData(null);
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver ref) {
        this.globalEvent = ref;
    }

    /**
     * Needs the tag to be complete because checkCustomLayout and the typing settings read from it.
     * The order is: build the view, attach the focus listener, read the typing keys, install the
     * watcher, then restore paddings for the clear button's initial state.
     */
    @Override
    public void onSetTagComplete(Object activity) {
        setContentView(R.layout.widget_en_autocompletetextview);
        // On focus loss, trim the text and accept it as a selection if non-selected items are allowed
        autoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (isDisableFocusTrigger)
                        setDisableFocusTrigger(false);
                } else {
                    // The text is trimmed on every focus loss, whether or not free text is
                    // allowed.
                    getAutoCompleteTextView().setText(getAutoCompleteTextView().getText().toString().trim());
                    // The free text goes through setSelectedItem as TEXT, which matches it against
                    // item values or keys without regard to case. A match selects and locks that
                    // item and fires onSelectedItem; no match leaves selectedData null, and
                    // getData then falls back to the raw text.
                    if (autoCompleteTextView.length() > 0 && isAllowNonSelectedItems == true) {
                        GnValue value = new GnValue();
                        value.setDatatype(DataType.TEXT);
                        value.setValue(new DtText(autoCompleteTextView.getText().toString()));
                        setSelectedItem(value);
                    }
                }
            }
        });

        // Long.parseLong throws NumberFormatException for a non-numeric value.
        String typingTimeIntervalValue = ArrayUtils.getTagValue("gn:typingTimeInterval", getTag());
        if (typingTimeIntervalValue != null) {
            typingTimeInterval = Long.parseLong(typingTimeIntervalValue);
        }

        String triggerOnTypingEndEmptyItemValue = ArrayUtils.getTagValue("gn:triggerOnTypingEndEmptyItem", getTag());
        if (triggerOnTypingEndEmptyItemValue != null) {
            triggerOnTypingEndEmptyItem = Boolean.parseBoolean(triggerOnTypingEndEmptyItemValue);
        }

        // Both actions are read before checkTypingTimeAction so the watcher it installs sees them.
        onTypingStartAction = ArrayUtils.getTagValue("gn:act_setOnTypingStart", getTag());
        onTypingEndAction = ArrayUtils.getTagValue("gn:act_setOnTypingEnd", getTag());
        // Called again from invokeObrolioMethod for gn:autoCapitalize; each call swaps out the
        // watcher installed before.
        checkTypingTimeAction();

        // Sets the right padding to match the clear button's visibility after the layout and any
        // custom views are in place.
        restorePaddings();
    }

    /**
     * Runs after every tag method: the suggestion list starts empty with the no-data hint until
     * setData supplies items.
     */
    @Override
    public void onAllMethodsInvoked(View propertiesFrame) {
        clearData();
    }

    public void setTextColor(int color){
        autoCompleteTextView.setTextColor(color);
    }


    /**
     * Returns true for every key this widget recognizes, including keys that are only read later
     * from the tag, and false for the rest. Hint, threshold, decimal format and sort order are
     * stored for later use rather than applied to the view here.
     */
    @Override
    public boolean invokeObrolioMethod(String widgetIdInJavaObject, View propertiesFrame, String key, String value, LayoutParser parser) {
        switch (key) {
            case "gn:s_hint":
                this.hintTextResourceId = value;
                return true;
            case "gn:s_decimalFormat":
                sets_DecimalFormat(new SpannableStringBuilder(value));
                return true;
            case "gn:s_customLayoutXml":
                return true;
            case "gn:s_sortOrder":
                sets_sortOrder(new SpannableStringBuilder(value));
                return true;
            // Integer.parseInt throws NumberFormatException for a non-integer value.
            case "gn:completionThreshold":
                this.completionThreshold = Integer.parseInt(value);
                return true;
            case "gn:textColor":
                // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name
                // and throws IllegalArgumentException otherwise; this dereferences the text field,
                // so the view must already exist.
                setTextColor(Color.parseColor(value));
                return true;
            case "gn:allowNonSelectedItems":
                this.isAllowNonSelectedItems = Boolean.parseBoolean(value);
                return true;
            case "gn:triggerOnTypingEndEmptyItem":
            case "gn:typingTimeInterval":
            case "gn:event_onClearedItem":
            case "gn:event_onSelectedItem":
            case "gn:s_sourceType":
                return true;
            case "gn:singleLine":
                setSingleLine(Boolean.parseBoolean(value));
                return true;
            case "gn:displayColumns":
                // For example, "name,city" gives {"name","city"}; spaces around the commas are
                // kept.
                displayColumns = (new SpannableStringBuilder(value).toString()).split(",");
                return true;
            case "gn:displayColumnsSeparator":
                displayColumnsSeparator = (new SpannableStringBuilder(value).toString());
                return true;
            case "gn:autoCapitalize":
                this.isAutoCapitalize = Boolean.parseBoolean(value);
                // Re-runs the watcher choice because capitalizing applies only when no typing
                // interval is set.
                checkTypingTimeAction();
                return true;
        }
        return false;
    }

    /**
     * A null value keeps the current order.
     */
    public void sets_sortOrder(SpannableStringBuilder value) {
        if (value != null) {
            sortOrder = GnLwSort.SortOrder.getEnumByValue(value.toString());
        }
    }

    public GnLwSort.SortOrder getSortOrder() {
        return sortOrder;
    }

    private void setSingleLine(boolean singleLine) {
        autoCompleteTextView.setSingleLine(singleLine);
    }

    /**
     * Html.fromHtml parses the markup and toString drops the styling, so "<b>Name</b>" shows as
     * "Name".
     */
    public void sets_Hint(SpannableStringBuilder hint) {
        String spannedHtml = Html.fromHtml(hint.toString()).toString();
        autoCompleteTextView.setHint(spannedHtml);
    }

    /**
     * Chooses the source by gn:s_sourceType: null or database reads ROWS or ROWSCOLUMN values; any
     * other source reads a string-resource table or a list of DtIBeacon. Returns true when a list
     * was installed from one of these, and false on a missing display column or when nothing
     * usable was given, in which case an empty list is installed.
     */
    @Override
    public boolean setData(GnValue value) {
        if (value == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
        }
        List<DropdownData> resultList = new ArrayList<DropdownData>();
        String sourceValue = ArrayUtils.getTagValue("gn:s_sourceType", getTag());
        // A missing source type is treated the same as a database source.
        if (sourceValue == null || sourceValue.equals(GnDropDown.SOURCE_TYPE_DB)) {
            // Datatypes other than ROWS and ROWSCOLUMN match no case and install an empty list.
            if (value.getValue() != null) {
                switch (value.getDatatype()) {
                    case ROWS:
                        DtRows rows = (DtRows) value.getValue();
                        for (Object row : rows.getRows()) {
                            Map<String, GnValue> rowMap = (Map<String, GnValue>) row;
                            // Without display columns, each row is shown by its value in the
                            // column named by value.getColumn_Id().
                            if (displayColumns == null)
                                resultList.add(getValueForDropdown(value.getColumn_Id(), rowMap));
                            else {
                                // Builds one item per row by joining the display columns in order;
                                // key and table come from the first column's value.
                                DropdownData resultDropdownData = null;
                                for (String displayColumn : displayColumns) {
                                    DropdownData displayDropdownData = getValueForDropdown(displayColumn, rowMap);
                                    if (displayDropdownData == null) {
                                        // A display column that is missing or holds a null value
                                        // aborts the whole load with an error dialog; the previous
                                        // list stays in place.
                                        DialogHelper.showErrorDialogForActivity(StringResources.getInstance().getString("@string/$msgBoxWidgetDropdownNoColumnDb") + displayColumn,
                                                R.drawable.indicator_input_error, StringResources.getInstance().getString("@string/$msgBoxErrorTitle"), false, true);
                                        return false;
                                    }
                                    if (resultDropdownData == null) {
                                        resultDropdownData = displayDropdownData;
                                    } else {
                                        // For example, "Ann", then "Lee" with separator " ", gives
                                        // "Ann Lee"; a third column would be appended the same
                                        // way.
                                        resultDropdownData.setValue(resultDropdownData.getValue() + displayColumnsSeparator + displayDropdownData.getValue());
                                    }
                                }
                                resultList.add(resultDropdownData);
                            }
                        }
                        break;
                    // Each GnValue in the column becomes one item; the null column name only
                    // appears in the error text for unsupported datatypes.
                    case ROWSCOLUMN:
                        DtRowsColumn rowsColumn = (DtRowsColumn) value.getValue();
                        for (GnValue gnValue : rowsColumn.getRowsColumn()) {
                            resultList.add(getValueForDropdown(null, gnValue));
                        }
                        break;
                }
            }

            this.setDropdownData(resultList);
            return true;
        } else {
            // Names a resource table whose labels and values are parallel arrays: values are
            // shown, and labels are kept as resource ids so onLanguageChange can re-read them.
            String resourcesTableName = ArrayUtils.getTagValue("gn:data_source_key_local", getTag());
            if (resourcesTableName != null) {
                // Index i pairs stringIds[i] with stringValues[i]; each item gets an empty key.
                String[] stringIds = StringResources.getInstance().getLabels(resourcesTableName);
                String[] stringValues = StringResources.getInstance().getValues(resourcesTableName);
                for (int i = 0; i < stringValues.length; i++) {
                    DropdownData resultObj = new DropdownData("", stringValues[i]);
                    resultObj.setStringResourceId(stringIds[i]);
                    resultList.add(resultObj);
                }
                this.setDropdownData(resultList);
                return true;
            } else {
                // Without a resource table, an ArrayList value is read as iBeacons: DtIBeacon
                // elements give their getIBeacon() text with an empty key, and other elements are
                // skipped.
                if (value != null && value.getValue() != null
                        && (value.getValue() instanceof ArrayList)) {
                    ArrayList<Object> ibeaconArray = (ArrayList)value.getValue();
                    ArrayList<String> uuidList = new ArrayList<String>();
                    for(Object obj:ibeaconArray){
                        if(obj instanceof DtIBeacon){
                            uuidList.add(((DtIBeacon)obj).getIBeacon());
                        }
                    }
                    String[] splitValues = uuidList.toArray(new String[uuidList.size()]);
                    for (int i = 0; i < splitValues.length; i++) {
                        DropdownData resultObj = new DropdownData("", splitValues[i]);
                        resultList.add(resultObj);
                    }
                    this.setDropdownData(resultList);
                    return true;
                }
            }

            // No usable input: an empty list is stored, which is not null, so a tap no longer
            // shows the no-data dialog; setDropdownData replaces the adapter only for non-empty
            // lists.
            this.setDropdownData(resultList);
            return false;
        }
    }

    /**
     * Turns selectedData into a GnValue based on source type and gn:dataType. Database plus
     * ibeacon gives IBEACON. A non-database source gives ENUM, STATUS, NUMBER or TEXT. A database
     * or missing source gives ENUM, NUMBER, or otherwise POINTER, falling back to TEXT for free
     * text when allowed. With nothing selected, the datatype is still set and the value is left
     * unset or null.
     */
    @Override
    public GnValue getData() {
        GnValue result = new GnValue();

        String sourceValue = ArrayUtils.getTagValue("gn:s_sourceType", getTag());
        String datatypeValue = ArrayUtils.getTagValue("gn:dataType", getTag());


        // The IBEACON result requires the selected item to carry a table id, which database-built
        // items get from getTable_Id.
        if (sourceValue != null && datatypeValue != null && sourceValue.equals(GnDropDown.SOURCE_TYPE_DB) && datatypeValue.equals(DataType.IBEACON.getValue())) {
            result.setDatatype(DataType.IBEACON);
            DropdownData selDataDb = new DropdownData();
            selDataDb = this.selectedData;
            // No selection or no table gives a null value, which continues to the common log and
            // return at the end.
            if (selDataDb == null || selDataDb.getTable() == null) {
                result.setValue(null);
            } else {
                DtIBeacon dtIbeacon = new DtIBeacon(selDataDb.getValue().toString());
                result.setValue(dtIbeacon);
                Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + result.getDatatype() + "): " + result.getValue());
                return result;
            }
        } else {
            // A non-null, non-database source; items here come from string resources or iBeacons.
            if (sourceValue != null && !sourceValue.equals(GnDropDown.SOURCE_TYPE_DB)) {
                if (datatypeValue != null && datatypeValue.equals(DataType.ENUM.getValue())) {
                    DropdownData selData = this.selectedData;
                    result.setDatatype(DataType.ENUM);
                    // Nothing selected leaves the value unset.
                    if (selData != null) result.setValue(selData.getValue());
                } else if (datatypeValue != null && datatypeValue.equals(DataType.STATUS.getValue())) {
                    result.setDatatype(DataType.STATUS);
                    DropdownData selData = new DropdownData();
                    selData = this.selectedData;
                    if (selData != null) {
                        // True when the key is "true" or the value equals "yes" exactly, including
                        // case; every other item, "Yes" included, gives false.
                        DtStatus dtStatus = (selData.getKey() != null && selData.getKey().equals("true")
                                || selData.getValue().equals("yes")) ? new DtStatus(true) : new DtStatus(false);
                        result.setValue(dtStatus);
                    }
                } else if (datatypeValue != null && datatypeValue.equals(DataType.NUMBER.getValue())) {
                    result.setDatatype(DataType.NUMBER);
                    DropdownData selData = new DropdownData();
                    selData = this.selectedData;
                    if (selData != null) {
                        // The comma is replaced before parsing, so "3,5" gives 3.5, and the result
                        // carries decimalFormat.
                        DtNumber dtNumber = new DtNumber(Double.parseDouble(selData.getValue().toString().replace(",", ".")));
                        dtNumber.setFormat(decimalFormat);
                        result.setValue(dtNumber);
                    }
                } else {
                    result.setDatatype(DataType.TEXT);
                    DropdownData selData = new DropdownData();
                    selData = this.selectedData;
                    if (selData != null) {
                        DtText dtString = new DtText(selData.getValue().toString());
                        result.setValue(dtString);
                    }
                }
            } else {
                // Database or missing source; items were built by getValueForDropdown and so carry
                // row keys.
                if (datatypeValue != null && datatypeValue.equals(DataType.ENUM.getValue())) {
                    DropdownData selData = null;
                    selData = this.selectedData;
                    result.setDatatype(DataType.ENUM);
                    if (selData != null) result.setValue(selData.getValue());
                } else if (datatypeValue != null && datatypeValue.equals(DataType.NUMBER.getValue())) {
                    DropdownData selData = null;
                    selData = this.selectedData;
                    result.setDatatype(DataType.NUMBER);

                    if (selData != null) {
                        // A key of "null" marks an entry that stands for no number: result holds
                        // no value, and the item itself is left unchanged.
                        if (selData.getValue() != null && !"null".equals(selData.getKey())) {
                            DtNumber dtNumber = new DtNumber(Double.parseDouble(selData.getValue().toString().replace(",", ".")));
                            result.setValue(dtNumber);
                        }
                    }

                } else {
                    // Any datatype other than ENUM or NUMBER, TEXT included, comes back as a
                    // POINTER holding the item's key as id and its display value.
                    result.setDatatype(DataType.POINTER);
                    DropdownData selData = null;
                    selData = this.selectedData;
                    if (selData != null) {
                        DtPointer pointer = new DtPointer();
                        pointer.setId(selData.getKey());
                        pointer.setValue(selData.getValue());
                        result.setValue(pointer);
                        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + result.getDatatype() + "): " + result.getValue());
                        return result;
                    }else if (isAllowNonSelectedItems == true) {
                        result.setDatatype(DataType.TEXT);
                        DtText dtText = new DtText(autoCompleteTextView.getText().toString());
                        result.setValue(dtText);
                    } else {
                        result.setValue(null);
                    }
                }
            }
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + result.getDatatype() + "): " + result.getValue());
        return result;
    }

    /**
     * Sorts in place, numerically when gn:dataType is "number" and by string otherwise, then
     * stores the list. For a non-empty list it also applies the hint, reformats numbers and builds
     * a fresh adapter. A null or empty list is stored but leaves the hint and the adapter as they
     * were.
     */
    public void setDropdownData(List<DropdownData> resultList) {
        String datatypeValue = ArrayUtils.getTagValue("gn:dataType", getTag());

        // Numeric sorting parses every value, so one non-numeric item makes it throw
        // NumberFormatException out of this method.
        if (datatypeValue != null && datatypeValue.equals("number"))
            sortLocalNumericData(resultList, this.getSortOrder());
        else
            sortLocalStringData(resultList, this.getSortOrder());

        // Stored before setDecimalFormat, which iterates this.data.
        this.data = resultList;

        // Only a non-empty list reaches the adapter; setDecimalFormat needs data to be non-null.
        if (resultList != null && resultList.size() > 0) {
            String hintValue = hintTextResourceId != null ? StringResources.getInstance().getString(hintTextResourceId) : null;
            if (hintValue != null)
                autoCompleteTextView.setHint(Html.fromHtml(hintValue));
            // Runs after sorting, so the order comes from the values as built, not as reformatted.
            setDecimalFormat();
            autoCompleteArrayAdapter = new AutoCompleteArrayAdapter<>(context,
                    R.layout.spinner_dropdown_item, resultList);
            autoCompleteTextView.setAdapter(autoCompleteArrayAdapter);
        }

    }

    /**
     * Builds one item from a single GnValue: the key is the containing row id and the table is the
     * table id, with the display value chosen by datatype. Unsupported datatypes show an error
     * dialog naming colName and return null.
     */
    private DropdownData getValueForDropdown(String colName, GnValue value) {
        DropdownData dropdownData = new DropdownData();
        dropdownData.setKey(value.getContainingRow_Id());
        dropdownData.setTable(value.getTable_Id());

        switch (value.getDatatype()) {
            case TEXT:
                dropdownData.setValue(value.getValue(DtText.class).getText());
                break;
            case EMAIL:
                // Only the first address is shown; a value that is not a DtEmail leaves the item's
                // value null.
                if (value.getValue() instanceof DtEmail) {
                    dropdownData.setValue(value.getValue(DtEmail.class).getEmails().get(0).getEmail());
                }
                break;
            case NUMBER:
                // The number is formatted with decimalFormat, then localized, so the item shows
                // the locale's decimal separator.
                dropdownData.setValue(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, value.getValue(DtNumber.class).toString())));
                break;
            case POINTER:
                // Fall back to the pointer's id when there is no containing row id
                if (dropdownData.getKey() == null) {
                    dropdownData.setKey(value.getValue(DtPointer.class).getId());
                }
                dropdownData.setValue(value.getValue(DtPointer.class).getValueAsString());
                break;
            case IBEACON:
                dropdownData.setValue(value.getValue(DtIBeacon.class).getIBeacon());
                break;
            case ENUM:
                // The DtEnum object itself is stored: the text shown on selection comes from its
                // toString, and getData's ENUM branches return this object.
                dropdownData.setValue(value.getValue(DtEnum.class));
                break;
            default:
                DialogHelper.showErrorDialogForActivity(StringResources.getInstance().getString("@string/$msgBoxWidgetDropdownInvalidDisplayColumn") + colName,
                        R.drawable.indicator_input_error, StringResources.getInstance().getString("@string/$msgBoxErrorTitle"), false, true);
                return null;
        }
        return dropdownData;
    }

        /**
         * Finds colName in the row and converts its GnValue. It returns null when the column is
         * absent or holds a null value, which setData's display-column loop turns into an error
         * dialog.
         */
        private DropdownData getValueForDropdown(String colName, Map<String, GnValue> row) {
        Map.Entry gnValueEntry = null;
        if(colName != null){
            for (Map.Entry<String, GnValue> entry : row.entrySet()) {
                if (entry.getKey().equals(colName)) {
                    gnValueEntry = entry;
                    break;
                }
            }
        }else{
            // With no column name, the first entry in the map's own iteration order is used, so
            // the result depends on the Map implementation passed in.
            gnValueEntry = row.entrySet().iterator().next();
        }
        if (gnValueEntry != null) {
            GnValue value = (GnValue) gnValueEntry.getValue();
            if (value.getValue() == null) {
                return null;
            } else {
                return getValueForDropdown(colName, value);
            }
        }
        return null;
    }

    /**
     * Loads the layout named in the tag, or the default file name, if the root directory exists
     * and the file exists there or in the default app directory. It parses the XML, binds the text
     * field and clear button by id name, and returns the root view. Returns null, so the caller
     * inflates the built-in resource, when the root directory, the file, its content or the parsed
     * root is missing.
     */
    private View checkCustomLayout() {
        String customLayoutXML = "";
        //Check for a custom layout override
        if (ArrayUtils.hasTagKey(CUSTOM_XML_LAYOUT, getTag())) {
            customLayoutXML = ArrayUtils.getTagValue(CUSTOM_XML_LAYOUT, getTag());
        } else {
            customLayoutXML = "widget_en_autocompletetextview.xml";
        }

        //Check for the existence of the file in the root directory or the default application directory
        AppDirectory rootDir = AppFiles.INSTANCE.getRootDirectory();
        // A missing root directory returns null without a log entry; only a missing file is
        // logged.
        if (rootDir.exists()) {
            if (rootDir.resolveChild(customLayoutXML).exists()
                    || AppFiles.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp")).resolveChild(customLayoutXML).exists()) {
                // The content comes from StringResources by name, even though the existence check
                // above looked at the directories.
                String xmlContent = StringResources.getInstance().getLayoutXml(customLayoutXML);
                if (xmlContent != null) {
                    ViewUtils.validateXml(xmlContent);
                    LayoutParser parser = new LayoutParser(context);
                    View layoutRoot = parser.parse(customLayoutXML, xmlContent);

                    if (layoutRoot != null) {
                        // Maps id names from the XML to the integer ids the parser assigned, which
                        // findViewById needs.
                        Hashtable<String, Integer> idTable = parser.getIds();
                        ArrayList<View> allViews = new ArrayList<>();
                        for (View gnView : (ArrayList<View>) (ArrayList) ViewUtils.collectViews((ViewGroup) layoutRoot, allViews)) {
                            String gnViewId = "";
                            if (gnView.getTag() != null && ArrayUtils.hasTagKey("android:id", gnView.getTag())) {
                                gnViewId = ArrayUtils.getTagValue("android:id", gnView.getTag());
                                // For example, "@+id/clearButton" becomes "clearButton", which is
                                // then compared with CLEAR_BUTTON.
                                gnViewId = gnViewId.replace("@+id/", "");
                                // Views whose id the parser did not register, or that findViewById
                                // cannot find, are skipped.
                                if (!idTable.containsKey(gnViewId)) {
                                    continue;
                                }
                                View androidView = layoutRoot.findViewById(idTable.get(gnViewId));
                                if (androidView == null) {
                                    continue;
                                }
                                // Each binding is followed by the same padding step as the
                                // resource path: save for the text field, hide for the clear
                                // button.
                                if (gnViewId.equals(GnAutoCompleteTextView.AUTO_COMPLETE_TEXT_VIEW)) {
                                    this.autoCompleteTextView = (AutoCompleteTextView) androidView;
                                    savePaddings();
                                } else if (gnViewId.equals(GnAutoCompleteTextView.CLEAR_BUTTON)) {
                            this.clearButton = (Button) androidView;
                            hideClearButton();
                                    // Drawable.getIntrinsicHeight returns -1 when the drawable has
                                    // no natural size, such as a plain color; the built-in clear
                                    // icon is then used instead.
                                    if(clearButton.getBackground().getIntrinsicHeight() == -1){
                                        clearButton.setBackgroundResource(R.drawable.clear_auto_complete_text_view);
                                    }
                                }
                            }
                        }

                        return layoutRoot;
                    }
                }
            } else {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "File " + customLayoutXML + " doesn't exist!!!");
            }
        }


        return null;
    }

    public DropdownData getSelectedData() {
        return this.selectedData;
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return this.autoCompleteTextView;
    }

    /**
     * A null value keeps the current pattern; the new one applies only to items built or
     * reformatted afterwards.
     */
    public void sets_DecimalFormat(SpannableStringBuilder ssb) {
        if (ssb != null) {
            this.decimalFormat = ssb.toString();
        }
    }

    /**
     * Trims before parsing, so " 2 " gives 2; a non-integer throws NumberFormatException. The view
     * gets the value only in setupWidget.
     */
    public void setCompletionThreshold(SpannableStringBuilder ssb) {
        if (ssb != null) {
            this.completionThreshold = Integer.parseInt(ssb.toString().trim());
        }
    }

    /**
     * Reformats NUMBER items in place with decimalFormat and localizes them. Items whose value,
     * with commas read as dots, is not numeric are left as they are; other datatypes change
     * nothing.
     */
    protected void setDecimalFormat() {
        DataType datatype = null;

        if (ArrayUtils.getTagValue("gn:dataType", getTag()) != null) {
            datatype = DataType.getDataTypeByValue(ArrayUtils.getTagValue("gn:dataType", getTag()));
        }

        // A missing or unknown gn:dataType leaves every item unchanged.
        if (datatype == null) {
            return;
        }

        // Iterates this.data, so it may run only after setDropdownData has stored a non-null list.
        for (DropdownData ddi : this.data)
            if (NumberUtils.isNumeric(ddi.getValue().toString().replace(",", "."))) {
                switch (datatype) {
                    case NUMBER:
                        ddi.setValue(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, ddi.getValue().toString())));
                        break;
                }
            }
    }

    /**
     * Resets only the selection and the field. The suggestion list stays, and onClearedItem
     * actions are run by the clear button's listener, not here.
     */
    public void clearSelection() {
        selectedData = null;
        autoCompleteTextView.setText("");
        autoCompleteTextView.setEnabled(true);
        autoCompleteTextView.setCursorVisible(true);
        // Focus is requested so the user can type again right away.
        autoCompleteTextView.requestFocus();
        hideClearButton();
    }

    /**
     * Marks the widget as having no data, so a tap shows the no-data dialog, and replaces the hint
     * with the no-data text. The adapter and the current selection are left as they are.
     */
    public void clearData() {
        data = null;
        autoCompleteTextView.setCursorVisible(false);
        SpannableStringBuilder hint = (SpannableStringBuilder) Html.fromHtml(StringResources.getInstance().getString("@string/$dropdownGnAutoCompleteNoDataHint"));
        sets_Hint(hint);
    }

    /**
     * Appending data is not supported; it always returns false.
     */
    @Override
    public boolean addData(GnValue input) {
        return false;
    }

    /**
     * Falls back to the autoCapitalize flag in the config common.xml only when the widget has not
     * already enabled it. The debounce watcher and the capitalize watcher exclude each other: when
     * typingTimeInterval is set, no capitalizing watcher is added. Each call replaces the watcher
     * added by the previous call.
     */
    private void checkTypingTimeAction() {
        // Removes the previous watcher so repeated calls from onSetTagComplete and
        // invokeObrolioMethod never stack two watchers on the field.
        if (typingWatcher != null) {
            autoCompleteTextView.removeTextChangedListener(typingWatcher);
            typingWatcher = null;
        }
        if (!this.isAutoCapitalize) {
            // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or other
            // value leaves capitalizing off.
            this.isAutoCapitalize = Boolean.parseBoolean(XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml"), "autoCapitalize"));
        }

        // The typing interval takes priority: with it set, no capitalizing watcher is installed
        // even when isAutoCapitalize is true.
        if (typingTimeInterval != null) {
            // A fresh handler for each installed watcher; it is created on the calling thread and
            // handles its message there.
            rhTypingEnd = new RefreshHandler();
            autoCompleteTextView.addTextChangedListener(typingWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Changes made while the field lacks focus start neither action nor the timer.
                    if (!autoCompleteTextView.isFocused()) return;

                    // Example with the flag false: deleting the last character starts no new
                    // timer, but an end message already scheduled still arrives.
                    if (!triggerOnTypingEndEmptyItem && s.toString().length() <= 0) return;

                    if (!typingStartActionExecuted && onTypingStartAction != null && !onTypingStartAction.equals("")) {
                        executeTypingStartAction();
                    }

                    // Each edit restarts the delay: typing "abc" with a 500 ms interval gives a
                    // single end action 500 ms after "c".
                    rhTypingEnd.sleep(typingTimeInterval);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        } else if (this.isAutoCapitalize) {
            // Upper-cases the first character after each edit. The replace fires this watcher
            // again, but by then the first character is already upper-case, so it stops;
            // characters with no upper-case form, such as "1", are left alone.
            autoCompleteTextView.addTextChangedListener(typingWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // For example, "abc" becomes "Abc"; "Abc" is left unchanged.
                    if (s.length() > 0 && !s.subSequence(0, 1).toString().equals(s.subSequence(0, 1).toString().toUpperCase())) {
                        s.replace(0, 1, s.subSequence(0, 1).toString().toUpperCase()).toString();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }
    }

    /**
     * Returns the id of the current page in the activity's view pager. getViewPager(0) is called
     * before the viewPager field is read, and any exception is printed and gives -1.
     */
    private int getCurrentLayout() {
        try {
            context.getViewPager(0);
            return context.viewPager.getCurrentView().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Run that avoids handler from sending multiple messages. It's safe to run this in
     * a ui event thread (e.g. onTextChanged(), etc.).
     */
    RefreshHandler rhTypingEnd;

    /**
     * Debounce handler for the typing-end action: it keeps at most one pending message, what=0,
     * and runs the action only if the page has not changed since the delay began.
     */
    class RefreshHandler extends Handler {
        /**
         * Page id recorded by sleep, compared with the current page when the message arrives.
         */
        int layoutAtStartOfSleep = -1;

        /**
         * Both outcomes reset typingStartActionExecuted, so the next edit starts a new burst and
         * runs the start action again.
         */
        @Override
        public void handleMessage(Message msg) {
            //Check if the layout changed since the wait started
            if (getCurrentLayout() != layoutAtStartOfSleep) {
                //Let's trash over this call because it's coming from a previous layout and we're not
                //in that layout anymore
                typingStartActionExecuted = false;
                return;
            }

            // The end action is wrapped in a TreeNode keyed gn:act_setOnTypingEnd and resolved
            // against this widget.
            TreeNode actionTypingNode = new TreeNode();
            actionTypingNode.setKey("gn:act_setOnTypingEnd");
            actionTypingNode.setValue(onTypingEndAction);

            globalEvent.resolveAction(actionTypingNode, GnAutoCompleteTextView.this);
            typingStartActionExecuted = false;

        }

        /**
         * Records the current page, drops any pending message and queues a new one. For example,
         * edits at 0 ms and 300 ms with a 500 ms delay leave one message, handled at about 800 ms.
         */
        public void sleep(long delayMillis) {
            layoutAtStartOfSleep = getCurrentLayout();
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

    }

    /**
     * The flag is set before resolving, so further edits in the same burst skip the start action
     * even while it is running.
     */
    private void executeTypingStartAction() {
        typingStartActionExecuted = true;

        TreeNode actionTypingNode = new TreeNode();
        actionTypingNode.setKey("gn:act_setOnTypingStart");
        actionTypingNode.setValue(onTypingStartAction);

        globalEvent.resolveAction(actionTypingNode, this);
    }

    /**
     * Moves the list highlight to row num only; selectedData and the text are unchanged. Returns
     * false when there is no adapter or num falls outside 0 to count minus 1.
     */
    @Override
    public boolean setSelectedItem(int num) {
        if (this.autoCompleteArrayAdapter != null && num >= 0 && num < this.autoCompleteArrayAdapter.getCount()) {
            // Selects the list item, not a text cursor position.
            autoCompleteTextView.setListSelection(num);
            autoCompleteTextView.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Finds the first adapter item matching the value for TEXT, NUMBER or ENUM, then selects it as
     * an item click would, but without field validation, and fires onSelectedItem. Returns false
     * for a null value, when there is no adapter, when nothing matches, or for any other datatype;
     * a failed match leaves the current selection unchanged.
     */
    @Override
    public boolean setSelectedItem(GnValue gnValue) {
        // A null value or null content only moves the cursor to the start of the text.
        if (gnValue == null || gnValue.getValue() == null) {
            autoCompleteTextView.setSelection(0);
            return false;
        }

        if (this.autoCompleteArrayAdapter == null)
            return false;

        switch (gnValue.getDatatype()) {
            case TEXT: {
                for (int i = 0; i < this.autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData ddi = this.autoCompleteArrayAdapter.getItem(i);
                    // Case is ignored, and either the display value or the key may match; for
                    // example, "paris" matches an item showing "Paris".
                    if ((ddi.getValue() != null && ddi.getValue().toString().toUpperCase().equals(gnValue.getValue(DtText.class).getText().toUpperCase()))
                            || (ddi.getKey() != null && ddi.getKey().toUpperCase().equals(gnValue.getValue(DtText.class).getText().toUpperCase()))) {
                        this.selectedData = this.autoCompleteArrayAdapter.getItem(i);
                        autoCompleteTextView.setText(selectedData.getValue().toString());
                        autoCompleteTextView.setEnabled(false);
                        autoCompleteTextView.dismissDropDown();

                        if (globalEvent != null && ArrayUtils.hasTagKey("gn:event_onSelectedItem", getTag())) {
                            TreeNode deviceActionTree = new TreeNode(null, null);
                            List<TreeNode> selectedItemNode = ActionParser.parseActions(ArrayUtils.getTagValue("gn:event_onSelectedItem", getTag()), deviceActionTree);
                            globalEvent.runActions(selectedItemNode, GnAutoCompleteTextView.this);
                        }

                        showClearButton();
                        autoCompleteTextView.setError(null);

                        return true;
                    }
                }

                break;
            }
            case NUMBER: {
                for (int i = 0; i < this.autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData ddi = this.autoCompleteArrayAdapter.getItem(i);
                    if (ddi.getValue() != null) {
                        // Commas are read as dots, so an item "2,50" matches the number 2.5;
                        // non-numeric items are skipped.
                        String selectedActualValue = ddi.getValue().toString().replace(",", ".");
                        if (!NumberUtils.isNumeric(selectedActualValue)) {
                            continue;
                        }

                        double actualValue = Double.valueOf(selectedActualValue);
                        // Exact double equality: 0.1+0.2 would not match an item "0,3".
                        if (actualValue == gnValue.getValue(DtNumber.class).getNumber()) {
                            this.selectedData = this.autoCompleteArrayAdapter.getItem(i);
                            autoCompleteTextView.setText(selectedData.getValue().toString());
                            autoCompleteTextView.setEnabled(false);
                            autoCompleteTextView.dismissDropDown();

                            if (globalEvent != null && ArrayUtils.hasTagKey("gn:event_onSelectedItem", getTag())) {
                                TreeNode deviceActionTree = new TreeNode(null, null);
                                List<TreeNode> selectedItemNode = ActionParser.parseActions(ArrayUtils.getTagValue("gn:event_onSelectedItem", getTag()), deviceActionTree);
                                globalEvent.runActions(selectedItemNode, GnAutoCompleteTextView.this);
                            }

                            showClearButton();
                            autoCompleteTextView.setError(null);

                            return true;
                        }
                    }
                }
                break;
            }
            case ENUM: {
                for (int i = 0; i < this.autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData ddi = this.autoCompleteArrayAdapter.getItem(i);
                    // Compares the item text with the enum's value in the current language, so the
                    // match depends on the active locale.
                    if (ddi.getValue() != null && ddi.getValue().toString().replace(",", ".").equals(gnValue.getValue(DtEnum.class).getCurrentLocalizedValue())) {
                        this.selectedData = this.autoCompleteArrayAdapter.getItem(i);
                        autoCompleteTextView.setText(selectedData.getValue().toString());
                        autoCompleteTextView.setEnabled(false);
                        autoCompleteTextView.dismissDropDown();

                        if (globalEvent != null && ArrayUtils.hasTagKey("gn:event_onSelectedItem", getTag())) {
                            TreeNode deviceActionTree = new TreeNode(null, null);
                            List<TreeNode> selectedItemNode = ActionParser.parseActions(ArrayUtils.getTagValue("gn:event_onSelectedItem", getTag()), deviceActionTree);
                            globalEvent.runActions(selectedItemNode, GnAutoCompleteTextView.this);
                        }

                        showClearButton();
                        return true;
                    }
                }


                break;
            }
        }

        return false;
    }

    /**
     * Only null counts as no data: after clearData or setDropdownData(null). An empty list counts
     * as stored.
     */
    public boolean isNoDataStored() {
        return this.data == null;
    }

    /**
     * Without gn:dialogNoData, the built-in no-data message is shown; with it, its value is
     * resolved as a string resource first.
     */
    private void displayEmptyMessage() {
        if (!ArrayUtils.hasTagKey(GnAutoCompleteTextView.ATT_DIALOG_NO_DATA, getTag())) {
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$dropDownDialogNoData"));
            return;
        }

        String dialogMessageReferenceValue = ArrayUtils.getTagValue(GnAutoCompleteTextView.ATT_DIALOG_NO_DATA, getTag());

        String dialogMessageValue = StringResources.getInstance().getString(dialogMessageReferenceValue);

        DialogHelper.showErrorDialog(dialogMessageValue);
    }

    /**
     * Called right after the text field is bound, before hideClearButton can change its right
     * padding.
     */
    private void savePaddings() {
        paddingLeft = autoCompleteTextView.getPaddingLeft();
        paddingTop = autoCompleteTextView.getPaddingTop();
        paddingRight = autoCompleteTextView.getPaddingRight();
        paddingBottom = autoCompleteTextView.getPaddingBottom();
    }

    /**
     * Visible button: the saved paddings as they are. Hidden button: the right padding becomes the
     * left one, the same rule hideClearButton applies.
     */
    private void restorePaddings() {
        if (clearButton.getVisibility() == VISIBLE) {
            autoCompleteTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } else {
            autoCompleteTextView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
        }
    }

    /**
     * Brings back the right padding recorded for the visible state and keeps the current left, top
     * and bottom.
     */
    private void showClearButton() {
        clearButton.setVisibility(VISIBLE);
        autoCompleteTextView.setPadding(autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingTop(),
                paddingRight, autoCompleteTextView.getPaddingBottom());
    }

    /**
     * Acts only when the button is visible. It records the current right padding so
     * showClearButton can restore it, then mirrors the left padding; for example, left 12 and
     * right 48 become right 12, with 48 kept in paddingRight.
     */
    private void hideClearButton() {
        if (clearButton.getVisibility() == VISIBLE) {
            clearButton.setVisibility(GONE);
            paddingRight = autoCompleteTextView.getPaddingRight();
            autoCompleteTextView.setPadding(autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingTop(),
                    autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingBottom());
        }
    }

    /**
     * The text field follows enabled only while nothing is selected, so a selection stays locked;
     * the clear button always follows.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (selectedData == null) autoCompleteTextView.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    /**
     * Refreshes everything that depends on the language: clears any error, re-reads
     * resource-backed items, reformats NUMBER values for the new decimal separator, re-shows the
     * selected text and resets the hint. The tag must be a HashMap of strings, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onLanguageChange() {
        autoCompleteTextView.setError(null);

        //Set hint
        HashMap<String, String> tag = (HashMap<String, String>) getTag();
        // The raw gn:s_hint reference from the tag, resolved again below in the new language.
        String hintText = tag.get("gn:s_hint");

        DataType dataType = null;
        if (ArrayUtils.getTagValue("gn:dataType", tag) != null) {
            dataType = DataType.getDataTypeByValue(ArrayUtils.getTagValue("gn:dataType", tag));
        }

        //Update current state (translations; decimal separator for NUMBER)
        if (this.data != null || this.selectedData != null) {
            // Items from string resources are re-read in the new language, whatever the data
            // type. Numeric items of a NUMBER list are reformatted with the new decimal separator.
            if (this.data != null && this.data.size() > 0) {
                // A resource id takes priority, so a resource-backed item is re-read even in a
                // NUMBER list.
                for (DropdownData ddi : this.data) {
                    if (ddi.getStringResourceId() != null)
                        ddi.setValue(StringResources.getInstance().getString(ddi.getStringResourceId()));
                    else if (dataType == DataType.NUMBER && NumberUtils.isNumeric(ddi.getValue().toString().replace(",", ".")))
                        ddi.setValue(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, ddi.getValue().toString())));
                }
            }

            // The selection is reformatted separately, and its text is set from it afterwards.
            if (this.selectedData != null) {
                if (dataType == DataType.NUMBER && NumberUtils.isNumeric(this.selectedData.getValue().toString().replace(",", "."))) {
                    this.selectedData.setValue(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, this.selectedData.getValue().toString())));
                }
                // setText can start filtering and open the suggestion list, so it is closed right
                // away.
                this.autoCompleteTextView.setText(this.selectedData.getValue().toString());
                this.autoCompleteTextView.dismissDropDown();
            }
        }

        // Without gn:s_hint, the no-data hint is shown even when data is present.
        if (hintText != null) {
            String localizedString = StringResources.getInstance().getString(hintText);
            SpannableStringBuilder hint = new SpannableStringBuilder(Html.fromHtml(localizedString));
            sets_Hint(hint);
        } else {
            String localizedString = StringResources.getInstance().getString("@string/$dropdownGnAutoCompleteNoDataHint");
            SpannableStringBuilder hint = (SpannableStringBuilder) Html.fromHtml(localizedString);
            sets_Hint(hint);
        }
    }

    /**
     * Sorts in place by each value's toString. REGULAR is ascending and REVERSE descending, using
     * String.compareTo, which is case-sensitive ("Zoo" sorts before "apple"). UNSORTED, a null
     * list or an empty list returns at once; any other order compares as equal, and since
     * Collections.sort is stable the order is kept.
     */
    public static void sortLocalStringData(List<DropdownData> data, final GnLwSort.SortOrder sortOrder) {
        if (sortOrder == GnLwSort.SortOrder.UNSORTED) {
            return;
        }

        if (data == null || data.size() <= 0) return;

        Collections.sort(data, new Comparator<DropdownData>() {
            @Override
            public int compare(DropdownData customInstance1, DropdownData customInstance2) {
                String s1 = customInstance1.getValue().toString();
                String s2 = customInstance2.getValue().toString();

                if (s1 == null || s2 == null) {
                    return 0;
                }

                if (sortOrder.equals(GnLwSort.SortOrder.REGULAR)) {
                    return s1.compareTo(s2);
                } else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE)) {
                    return s2.compareTo(s1);
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Same orders as sortLocalStringData, but each value is parsed as a double with commas read as
     * dots. For example, "9,5" sorts before "10" in REGULAR, where string order would put "10"
     * first. A value that cannot be parsed throws NumberFormatException.
     */
    public static void sortLocalNumericData(List<DropdownData> data, final GnLwSort.SortOrder sortOrder) {
        if (sortOrder == GnLwSort.SortOrder.UNSORTED) {
            return;
        }

        if (data == null || data.size() <= 0) return;

        Collections.sort(data, new Comparator<DropdownData>() {
            @Override
            public int compare(DropdownData customInstance1, DropdownData customInstance2) {
                Double d1 = Double.parseDouble(customInstance1.getValue().toString().replace(",", "."));
                Double d2 = Double.parseDouble(customInstance2.getValue().toString().replace(",", "."));

                if (d1 == null || d2 == null) {
                    return 0;
                }

                if (sortOrder.equals(GnLwSort.SortOrder.REGULAR)) {
                    return d1.compareTo(d2);
                } else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE)) {
                    return d2.compareTo(d1);
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Opens the suggestions when the finger lifts on an enabled field and reports missing data. It
     * always returns false, so the view's own touch handling still runs.
     */
    class DefaultOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A field locked by a selection ignores taps until the clear button resets it.
            if (!autoCompleteTextView.isEnabled()) return false;

            // Focus is requested on every event, down and move included, before the action is
            // checked.
            if (!autoCompleteTextView.requestFocus()) return false;

            // Only the lift ends the gesture here, so the list opens once per tap.
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) return false;

            // An empty but non-null list enters this branch and shows nothing; only null data
            // opens the no-data dialog.
            if (data != null) {
                if (completionThreshold <= autoCompleteTextView.length())
                    autoCompleteTextView.showDropDown();
                autoCompleteTextView.setCursorVisible(true);
            } else if (data == null) {
                displayEmptyMessage();
            }
            return false;
        }
    }

    /**
     * No storage configuration is provided; it returns null.
     */
    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * No layout configuration is provided; it returns null.
     */
    @Override
    public Map layoutConfiguration() {
        return null;
    }

    /**
     * Nothing to release when the widget is removed.
     */
    @Override
    public void removeWidget() {
    }

    /**
     * Nothing to reload on return to this widget.
     */
    @Override
    public void backLoad() {
    }

}
