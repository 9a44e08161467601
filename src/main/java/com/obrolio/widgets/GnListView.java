/*
 * Hosts a list widget configured from tag attributes: a header row built by GnTableColumns and a
 * list view (kept as the generic lstView) whose rows come from a GnListViewAdapter.
 * onSetTagComplete must run before setupWidget, since it creates the parser that layout inflation
 * and column parsing use. setupWidget inflates and binds the views, builds columns and adapter
 * and, when a scroll-end action is configured, installs a listener that resolves that action each
 * time the user reaches a new end of the list. Data enters through setData or setRowData into the
 * adapter and is then re-filtered with the raw filter string when one exists; getData reads the
 * adapter's rows back. Adapter attachment and header insertion are posted to the main looper, and
 * removeWidget and backLoad detach and later reattach the same adapter.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.obrolio.R;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.GnListViewAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.GnTableColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * Code casts lstView to ListView in initialize, setRowData, the scroll listener and the selector
 * and nested-scrolling setup, so the bound view must be a ListView for those casts to succeed.
 */
public class GnListView<T> extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges
{
    private static final String TAG = "com.obrolio.widgets.GnListView";

    /**
     * Bound in loadXmlLayout, either through R.id.lstListView or, for custom layouts, through
     * bindExternalViews; stays null until setupWidget runs.
     */
    public T lstView;

    /**
     * Tag keys read from this view's tag through ArrayUtils.getTagValue; the custom XML keys name
     * layout files that replace the defaults below.
     */
    public static String ATTRIB_LISTVIEW_SELECTOR = "gn:s_listSelector";
    /**
     * Final so it can serve as a case label in invokeObrolioMethod.
     */
    public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";
    public static String ATTRIB_COMPLEX_CELL_LAYOUT = "gn:complex_cell_layout";
    public static String ATTRIB_CUSTOM_XML = "gn:custom_xml";
    public static String ATTRIB_CUSTOM_HEADER_XML = "gn:custom_header_xml";
    public static String ATTRIB_CUSTOM_ROW_XML = "gn:custom_row_xml";
    public static String ATTRIB_CUSTOM_ROW_XML_ODD = "gn:custom_row_xml_odd";
    public static String ATTRIB_CUSTOM_ROW_XML_EVEN = "gn:custom_row_xml_even";

    private static String ATTRIB_LW_FILTERS = "gn:data_filters";
    private static String ATTRIB_LW_SORTING = "gn:data_columns_sort";
    private static String ATTRIB_DATA_LW_COL_SORT = "gn:data_columns_sort";
    /**
     * Default layout file names; loadXmlAttributesData and loadXmlLayout overwrite them from tag
     * attributes. The odd and even row files stay null unless set, and are passed to the adapter
     * as they are.
     */
    private String LST_HEADER_FILE  =           "widget_en_listview_header_container.xml";
    private String LST_ROW_FILE     =           "widget_en_listview_row_container.xml";
    private String LST_ROW_ODD_FILE;
    private String LST_ROW_EVEN_FILE;
    private String  LST_FILE        =           "widget_en_listview.xml";

    /**
     * Set with Boolean.parseBoolean, so any value other than a case-insensitive "true" gives
     * false.
     */
    private boolean COMPLEX_CELL_LAYOUT = false;
    /**
     * When true, refreshListView does not re-apply the filter.
     */
    private boolean refreshNoFilter = false;
    /**
     * When true, onMeasure flags the adapter while measuring and an ExpandableHeightListView is
     * put into expanded mode.
     */
    private boolean isExpandToFitChildren = false;
    /**
     * Replaced from the gn:sortOrder tag value and passed to the adapter on every setRowData.
     */
    public String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();

    /**
     * Receives the inflated header row; when it is null the header row is still built but not
     * added anywhere.
     */
    private FrameLayout lstHeader;
    private GnTableColumns tblColumns;
    GnListViewAdapter listAdapter;
    /**
     * This view's string id among the screen ids; scopes the parser's inflation of the list,
     * header and row layouts.
     */
    private String lstViewStringId;
    /**
     * Raw color text from gn:s_listSelector, parsed in loadAttsAfterListViewExists.
     */
    String listViewselector;
    private LayoutParser parser;
    private LayoutActivity context;
    /**
     * Raw filter string passed unchanged to the adapter's filter; whether it is present is also
     * passed to the adapter constructor.
     */
    private String xmlRawFilters;
    private String xmlRawSorting;
    /**
     * Action text from gn:act_setOnScrollEnd; when non-null, setRowData reselects the previous
     * last row and setupWidget installs the scroll-end listener, and its presence is the last
     * argument of setAdapterData.
     */
    String onScrollEndAction;
    ActionResolver glEvHandler;

    /**
     * Passed to the adapter and to ActionHandler.resolveValue; only the second constructor sets
     * it, otherwise it stays 0.
     */
    public int orientation;


    /**
     * Both constructors cast the context to LayoutActivity, so any other context throws
     * ClassCastException.
     */
    public GnListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = (LayoutActivity)context;
    }

    public GnListView(Context context, int orientation)
    {
        super(context);
        this.context = (LayoutActivity)context;
        this.orientation = orientation;
    }

    /**
     * Must run before the adapter is built, because the row file names, the complex cell flag and
     * filter presence are constructor arguments. Filters and sorting are reassigned on every call
     * (null when absent), while the custom file names and the complex cell flag keep their current
     * values when their key is missing.
     */
    private void loadXmlAttributesData()
    {
        // Retrieve filters and sort order definitions, if available.
        xmlRawFilters = ArrayUtils.getTagValue(ATTRIB_LW_FILTERS, getTag());
        xmlRawSorting = ArrayUtils.getTagValue(ATTRIB_LW_SORTING, getTag());

        if(ArrayUtils.getTagValue(ATTRIB_CUSTOM_HEADER_XML, getTag()) != null) {
            LST_HEADER_FILE = ArrayUtils.getTagValue(ATTRIB_CUSTOM_HEADER_XML, getTag());
        }
        if(ArrayUtils.getTagValue(ATTRIB_CUSTOM_ROW_XML, getTag()) != null) {
            LST_ROW_FILE = ArrayUtils.getTagValue(ATTRIB_CUSTOM_ROW_XML, getTag());
        }
        if(ArrayUtils.getTagValue(ATTRIB_CUSTOM_ROW_XML_ODD, getTag()) != null) {
            LST_ROW_ODD_FILE = ArrayUtils.getTagValue(ATTRIB_CUSTOM_ROW_XML_ODD, getTag());
        }
        if(ArrayUtils.getTagValue(ATTRIB_CUSTOM_ROW_XML_EVEN, getTag()) != null) {
            LST_ROW_EVEN_FILE = ArrayUtils.getTagValue(ATTRIB_CUSTOM_ROW_XML_EVEN, getTag());
        }
        if(ArrayUtils.getTagValue(ATTRIB_COMPLEX_CELL_LAYOUT, getTag()) != null) {
            COMPLEX_CELL_LAYOUT = Boolean.parseBoolean(ArrayUtils.getTagValue(ATTRIB_COMPLEX_CELL_LAYOUT, getTag()));
        }
    }

    /**
     * Returns false and shows an error dialog when called before initialize has built the adapter.
     * The old row count is read before the new data is set so the post below can restore the
     * position: with 20 rows before and 40 after a scroll-end load, row 19 is selected after a 100
     * ms delay.
     */
    public boolean setRowData(DtRows rows)
    {
        if(listAdapter != null)
        {
            int oldAdapterSize = listAdapter.getCount();
            listAdapter.setAdapterData(rows, xmlRawSorting, xmlSortOrder, onScrollEndAction != null);

            if(onScrollEndAction != null)
            {
                ((ListView) lstView).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Select the row that was last before the new data was set.
                        ((ListView) lstView).setSelection(oldAdapterSize - 1);
                    }
                }, 100);
            }

            // Runs after setAdapterData so the configured filter acts on the newly set rows.
            if(xmlRawFilters != null && listAdapter.getFilter() != null)
                listAdapter.getFilter().filter(xmlRawFilters);

            return true;
        }
        else
        {
            DialogHelper.showErrorDialogFull(StringResources.getInstance().getString("@string/$msgBoxGnListViewErrorNoDataSet"), R.drawable.indicator_input_error, "Error", false);
            return false;
        }
    }

    public void setlstRefreshNoFilter(boolean refreshNoFilter)
    {
        this.refreshNoFilter = refreshNoFilter;
    }

    public void setlstExpandToFitChildren(boolean isExpandToFitChildren)
    {
        this.isExpandToFitChildren = isExpandToFitChildren;
    }

    public void sets_listSelector(SpannableStringBuilder straSelector)
    {
        if(straSelector != null)
            this.listViewselector = straSelector.toString();
    }

    /**
     * Does nothing before initialize has built the adapter, when no filter is configured, or when
     * gn:lstRefreshNoFilter is true.
     */
    public void refreshListView()
    {
        if(listAdapter != null && xmlRawFilters != null && listAdapter.getFilter() != null && !refreshNoFilter)
            listAdapter.getFilter().filter(xmlRawFilters);
    }

    /**
     * Needs the parser from onSetTagComplete. With no filter configured the adapter is refreshed
     * directly here; with a filter, setRowData and refreshListView refresh through the filter
     * instead.
     */
    @Override
    public void setupWidget()
    {
        loadXmlLayout();
        initialize();

        if(listAdapter != null && xmlRawFilters == null)
            listAdapter.notifyDataSetChanged();

        // The listener casts lstView to ListView, and glEvHandler must be set before the first
        // scroll end reaches it.
        if(onScrollEndAction != null)
        {
            ((ListView) lstView).setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // Stored so onScroll acts only while the list is being scrolled and ignores
                    // calls made while it is idle.
                    GnListView.this.scrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // One past the last visible row, so it equals totalItemCount when the final
                    // row is on screen; first row 15 with 5 visible in a 20-row list gives 20.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if(GnListView.this.scrollState != SCROLL_STATE_IDLE)
                    {
                        if(lastItem == totalItemCount)
                        {
                            // preLastItem makes the action fire once per list length: at 20 rows
                            // it fires and stores 20, further scrolls at the bottom see 20 and do
                            // nothing, and after growing to 40 it fires again at 40. If the list
                            // shrank below the stored value, the reset lets it fire at the new
                            // end.
                            if(GnListView.this.preLastItem > lastItem)
                                GnListView.this.preLastItem = 0;
                            if(GnListView.this.preLastItem < lastItem)
                            {
                                GnListView.this.preLastItem = lastItem;
                                // The action is passed as a tree node keyed gn:act_setOnScrollEnd
                                // with the tag's action text as value, resolved against this
                                // widget.
                                TreeNode act = new TreeNode();
                                act.setKey("gn:act_setOnScrollEnd");
                                act.setValue(onScrollEndAction);
                                glEvHandler.resolveAction(act, GnListView.this);
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Scroll-end listener state; scrollState starts idle so onScroll does nothing before the first
     * user scroll.
     */
    int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Set from gn:disablePreloadActionsDuringListViewResize in invokeObrolioMethod.
     */
    boolean isDisablePreloadActionsDuringListViewResize = false;
    int preLastItem = 0;
    /**
     * Builds the columns, adapter and header and attaches the adapter. lstView must already be
     * bound by loadXmlLayout, because the touch listener below casts it to ListView whatever its
     * type.
     */
    public void initialize()
    {
        //Get the string id of this view.
        if(lstViewStringId == null)
            lstViewStringId = ViewUtils.getStringId(getId(), context.getScreenIds());

        loadXmlAttributesData();
        //Build the necessary backend elements for later use
        tblColumns = new GnTableColumns(context, parser, this.getTag());

        //Inflate and populate the ListView Adapter
        listAdapter = new GnListViewAdapter(context, this, tblColumns, lstViewStringId, LST_ROW_FILE, LST_ROW_ODD_FILE, LST_ROW_EVEN_FILE, xmlRawFilters != null, orientation, COMPLEX_CELL_LAYOUT, glEvHandler);

        //Inflate the header row.
        final LinearLayout header = (LinearLayout) tblColumns.parseXmlDefinition(lstViewStringId, LST_HEADER_FILE);
        // Replaces the header's own layout params with AbsListView.LayoutParams of the same width
        // and height, so those params must be non-null.
        header.setLayoutParams(new AbsListView.LayoutParams(header.getLayoutParams().width, header.getLayoutParams().height));

        //Fill in the header columns.
        tblColumns.addHeaderColumns(header, lstViewStringId);

        //Add the header on the main thread.
        if(lstHeader != null)
        {
            // Posted to the main looper so the header is added on the UI thread wherever
            // initialize runs.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    lstHeader.addView(header, header.getLayoutParams());
                }
            });
        }

        // For pointer columns, gn:data_source_keys holds one entry per column index, separated by
        // ';'. Each entry holds keys separated by ','. Example: "a,b;c" gives column 0 the keys a
        // and b, and column 1 the key c. Columns without an entry get no keys.
        if(tblColumns.columnDataTypes.contains("pointer"))
        {
            // Stays null when gn:data_source_keys is absent, which leaves every column without
            // keys.
            ArrayList<String> dataSrcKeysArr = null;
            //Set the data source keys...
            String attr = ArrayUtils.getTagValue("gn:data_source_keys", getTag());
            if(attr != null)
                dataSrcKeysArr = new ArrayList<>(Arrays.asList(attr.split(";")));

            for(int k = 0; k < tblColumns.columnDataTypes.size(); k ++)
            {
                ArrayList<String> dataSrcActionsArr = null;
                // The request and table attributes are read again for each column, both split on
                // ','.
                attr = ArrayUtils.getTagValue("gn:data_source_request", getTag());
                if(attr != null)
                {
                    String[] sdsa = attr.split(",");
                    dataSrcActionsArr = new ArrayList<>(Arrays.asList(sdsa));
                }
                final ArrayList<String> finalDataSrcActionsArr = dataSrcActionsArr;

                attr = ArrayUtils.getTagValue("gn:data_source_table", getTag());
                String[] dtaSrcTblsArr = attr != null ? attr.split(",") : new String[0];

                final ArrayList<String> dataSrcKeysCheck;
                if(dataSrcKeysArr != null && k < dataSrcKeysArr.size())
                    dataSrcKeysCheck = new ArrayList<>(Arrays.asList(dataSrcKeysArr.get(k).split(",")));
                else
                    dataSrcKeysCheck = null;


                // Values are resolved only for pointer columns when gn:data_source_request exists;
                // each of the column's keys goes through ActionHandler.resolveValue with this
                // widget and the orientation.
                if(tblColumns.columnDataTypes.get(k).equals("pointer") && finalDataSrcActionsArr != null)
                {
                    ArrayList<Object> source = new ArrayList<>();
                    if(dataSrcKeysCheck != null)
                    {
                        for(String tnKey : dataSrcKeysCheck)
                            source.add(ActionHandler.resolveValue(context, orientation, this, tnKey));
                    }
                }
            }
        }

        // The expandable variant is checked first; the plain branch covers any other ListView.
        if(lstView instanceof ExpandableHeightListView)
        {
            if(isExpandToFitChildren)
                ((ExpandableHeightListView)lstView).setExpanded(true);

            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    // Descendant focus is blocked on the scroll parent while the adapter is
                    // attached and restored afterwards, so a row taking focus during attachment
                    // cannot make the parent scroll to it.
                    final View toScroll = ViewUtils.findScrollParent(context, GnListView.this);

                    if(toScroll instanceof ScrollView)
                        ((ScrollView) toScroll).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                    ((ExpandableHeightListView)lstView).setAdapter(listAdapter);

                    if(toScroll instanceof ScrollView)
                        ((ScrollView)toScroll).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            });
        }
        else if(lstView instanceof ListView)
        {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    ((ListView) lstView).setAdapter(listAdapter);
                }
            });
        }

        /*
         * Set-up an OnTouchListener so the list can scroll inside a scrolling parent: while a finger is down
         * the parent may not intercept the touch events.
         */
        ((ListView) lstView).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only DOWN and UP change the parent's interception; every event is then passed to
                // the list's own onTouchEvent and reported as consumed.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);

                return true;
            }
        });

        // A failure only prints a stack trace and leaves the default scrollbar size.
        try {((View)lstView).setScrollBarSize(15);} catch(Exception e) {e.printStackTrace();}

    }

    /**
     * Looks up each column's header view by its id in the column id table and casts it to
     * ListViewCellConfiguration, so each header view must be of that type.
     */
    private void onColumnHeaderClickSortingSetup()
    {
        for (String column : tblColumns.columnIds)
        {
            final ListViewCellConfiguration header = (ListViewCellConfiguration) lstHeader.findViewById(ViewUtils.getViewId(column, tblColumns.allIds, false));
        }
    }

    /**
     * Detaches the adapter on the main thread but keeps listAdapter, so backLoad can reattach the
     * same adapter with its rows.
     */
    @Override
    public void removeWidget()
    {
        if(lstView instanceof ExpandableHeightListView)
        {
            new Handler(context.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ExpandableHeightListView) lstView).setAdapter(null);
                }
            });
        }
        else if(lstView instanceof ListView)
        {
            new Handler(context.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ListView) lstView).setAdapter(null);
                }
            });
        }
    }

    /**
     * Reattaches after a 100 ms delay; both branches post, so this returns before the adapter is
     * set.
     */
    @Override
    public void backLoad()
    {
        if(lstView instanceof ExpandableHeightListView)
        {
            new Handler(context.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ExpandableHeightListView) lstView).setAdapter(listAdapter);
                }
            }, 100);
        }
        else if(lstView instanceof ListView)
        {
            new Handler(context.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ListView) lstView).setAdapter(listAdapter);
                }
            }, 100);
        }
    }

    /**
     * Used for custom layouts whose views lack R.id values: each descendant's "android:id" tag
     * value, with "@+id/" stripped, is looked up in the parser's id table, and the views named
     * lstHeader and lstListView are bound. The view named lstHeader must be a FrameLayout.
     */
    private void bindExternalViews()
    {
        Hashtable<String, Integer> hashIdRIdTable = parser.getIds();

        for(View view : (ArrayList<View>) (ArrayList) ViewUtils.collectViews(this, new ArrayList<View>()) )
        {
            if(view.getTag() != null)
                if(ArrayUtils.hasTagKey("android:id", view.getTag()))
                {
                    String idView = ArrayUtils.getTagValue("android:id", view.getTag()).replace("@+id/", "");

                    if(hashIdRIdTable.containsKey(idView))
                    {
                        View foundView = findViewById(hashIdRIdTable.get(idView));

                        if(foundView != null)
                        {
                            if (idView.equals("lstHeader"))
                                this.lstHeader = (FrameLayout)foundView;
                            else if(idView.equals("lstListView"))
                                this.lstView = (T)foundView;
                        }
                    }
                }
        }
    }
    /**
     * Runs at the start of setupWidget. The layout is inflated only while this view has no
     * children, so a second setupWidget call reuses the views already bound.
     */
    private void loadXmlLayout()
    {
        //A custom layout file replaces the default list view layout.
        if(ArrayUtils.getTagValue(ATTRIB_CUSTOM_XML, getTag()) != null) {
            this.LST_FILE = ArrayUtils.getTagValue(ATTRIB_CUSTOM_XML, getTag());
        }

        //Inflate the layout only if nothing was added yet.
        if(getChildCount() == 0)
        {
            View inflatedListViewLayout = ViewUtils.inflateLayout(parser, lstViewStringId, LST_FILE, this);

            // When the standard id is found the views are bound directly; otherwise the inflated
            // layout is added here and bound by name through bindExternalViews.
            if(findViewById(R.id.lstListView) == null)
            {
                this.addView(inflatedListViewLayout);
                bindExternalViews();
            }
            else
            {
                this.lstView = (T)findViewById(R.id.lstListView);
                this.lstHeader = (FrameLayout) findViewById(R.id.lstHeader);
            }
        }

        // The selector needs the bound list, so it is applied only once lstView exists.
        if(lstView != null)
            loadAttsAfterListViewExists();
    }

    /**
     * Uses listViewselector, which is set from gn:s_listSelector in invokeObrolioMethod.
     * Color.parseColor accepts forms like #RRGGBB or #AARRGGBB; an unparsable value leaves the
     * default selector in place.
     */
    private void loadAttsAfterListViewExists()
    {
        //set the selector color here, after the list view was created
        if(ArrayUtils.getTagValue(ATTRIB_LISTVIEW_SELECTOR, getTag()) != null)
        {
            try
            {
                ColorDrawable cd = new ColorDrawable(Color.parseColor(listViewselector));
                ((ListView) lstView).setSelector(cd);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver ActionResolver) {
        this.glEvHandler = ActionResolver;
        // The adapter may already exist with no handler.
        if (listAdapter != null) listAdapter.setGlobalEventHandler(ActionResolver);
    }

    /**
     * Creates the parser that setupWidget needs, so this must run first; the scroll-end action is
     * read only when a tag object was given.
     */
    @Override
    public void onSetTagComplete(Object o)
    {
        lstViewStringId = ViewUtils.getStringId(getId(), context.getScreenIds());
        parser = new LayoutParser(this.context);

        if(o != null)
        {
            try
            {
                onScrollEndAction = ArrayUtils.getTagValue("gn:act_setOnScrollEnd", getTag());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAllMethodsInvoked(View view) {    }
    public LayoutParser getParser() {return parser;}


    /**
     * Returns true when the attribute is handled here and false for any other, leaving it to the
     * caller. The sort order case reads its value from the tag, not from the value argument.
     */
    @Override
    public boolean invokeObrolioMethod(String viewId, View view, String attribute, String value, LayoutParser XMLParser)
    {
        switch(attribute)
        {
            case ATTRIB_COLUMN_SORT_ORDER:
                this.xmlSortOrder = ArrayUtils.getTagValue(ATTRIB_COLUMN_SORT_ORDER, getTag());
                break;

            case "gn:disablePreloadActionsDuringListViewResize":
                isDisablePreloadActionsDuringListViewResize = Boolean.parseBoolean(value);
                break;

            case "gn:s_listSelector":
                // Wrapped so it goes through sets_listSelector, which ignores null.
                sets_listSelector(new SpannableStringBuilder(value));
                break;

            case "gn:lstRefreshNoFilter":
                setlstRefreshNoFilter(Boolean.parseBoolean(value));
                break;

            case "gn:lstExpandToFitChildren":
                setlstExpandToFitChildren(Boolean.parseBoolean(value));
                break;

            // Follows the value; requires lstView to be bound.
            case "android:nestedScrollingEnabled":
                ((ListView)lstView).setNestedScrollingEnabled(Boolean.parseBoolean(value));
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * No layout or storage configuration is provided; both return null.
     */
    @Override
    public Map layoutConfiguration()
    {
        return null;
    }

    @Override
    public Map storageConfiguration()
    {
        return null;
    }

    /**
     * Returns false for null after logging it. Otherwise the value must hold DtRows, since it is
     * cast without a check, and the result is that of setRowData.
     */
    @Override
    public boolean setData(GnValue obj)
    {
        if(obj == null)
        {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: NULL): " +  "NULL"  );
            return false;
        }
        else
        {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + obj.getDatatype() + "): " +  obj.valueToString());
        }
        return setRowData((DtRows) obj.getValue());
    }

    /**
     * Appending is not supported; this always returns false.
     */
    @Override
    public boolean addData(GnValue obj) {
        return false;
    }

    /**
     * Returns the adapter's current rows; before the adapter or its rows exist, a ROWS value
     * without rows.
     */
    @Override
    public GnValue getData()
    {
        GnValue dv = new GnValue();
        dv.setDatatype(DataType.ROWS);

        if(listAdapter != null && listAdapter.tableRows != null)
        {
            dv.setValue(listAdapter.tableRows);

            Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + dv.getDatatype() + "): " +  dv.getValue());

            return dv;
        }
        else
        {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + dv.getDatatype() + "): " +  "NULL"  );

            return dv;
        }
    }

    public GnListViewAdapter getListAdapter() {
        return listAdapter;
    }


        /**
         * With expand-to-fit, resizeActive is true on the adapter only while the layout measures,
         * and the finally clears it even if measuring throws. Any exception is printed and
         * measuring is retried once through super so the view still records a size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        try
        {
            if(!isExpandToFitChildren)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
                //flag the adapter while the list is being measured
                if(listAdapter != null)
                {
                    listAdapter.resizeActive = true;
                    try
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                    finally
                    {
                        listAdapter.resizeActive = false;
                    }
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
        catch (Exception e){e.printStackTrace();super.onMeasure(widthMeasureSpec, heightMeasureSpec);}
        }
}
