/*
 * Groups the rows of a DtRows table under the values of one column and shows them in an expandable
 * list. The grouping column comes from the gn:groupByColumn attribute through invokeObrolioMethod,
 * and the shown column comes from the gn:data_columns_id tag. setData builds a map from each group
 * value to the set of shown values. prepareListData then flattens that map into header and child
 * lists and installs a new ExpandableListAdapter. Because the map and sets are hashed, duplicate
 * children collapse and the order of groups and children is not fixed.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GnExpandableListView extends ExpandableListView implements GnWidgetDataChanges, GnWidgetLifeCycle {
	
	private static String TAG = GnExpandableListView.class.getName();
	ExpandableListAdapter listAdapter;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;
	HashMap<String, HashSet<String>> result;
	Context context;
	String groupByColumnName;
	String displayedColumnName;
	
	public GnExpandableListView(Context context) {
		super(context);
		this.context = context;
	}
	
	public GnExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	// only gn:groupByColumn is handled here
	@Override
	public boolean invokeObrolioMethod(String instruction, View widget,
			String name, String value, LayoutParser parser) {
		// Claims only gn:groupByColumn. It must be invoked before setData, or every row is grouped
		// under a null key.
		if (!name.equals("gn:groupByColumn")){
			return false;
		}
		this.groupByColumnName = value;
		return true;
	}

	@Override
	public void removeWidget() {
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void onSetTagComplete(Object onSetTagCompleteObject) {
	}

	@Override
	public void onAllMethodsInvoked(View widget) {
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public void backLoad() {
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver actionResolver) {
	}

	@Override
	public GnValue getData() {
		return null;
	}

	public void clearData() {
		// A missing tag keeps any shown-column name set earlier.
		if (ArrayUtils.getTagValue("gn:data_columns_id", getTag()) != null){
			displayedColumnName = ArrayUtils.getTagValue("gn:data_columns_id", getTag());
		}
		// An empty map gives an adapter with no groups.
		result = new HashMap<String, HashSet<String>>();
		prepareListData();

	}
	
	private boolean prepareListData() {
        // Rebuilt from the result map on each call; the old adapter is replaced rather than
        // updated.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
                
        for (String header : result.keySet()){
        	listDataHeader.add(header);
        	List<String> items = new ArrayList<String>();
        	for (String value : result.get(header)){
        		items.add(value);
        	}
        	listDataChild.put(header, items);
        }
      
        listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
 
        setAdapter(listAdapter);
        return true;
    }

	@SuppressWarnings("unchecked")
	@Override
	public boolean setData(GnValue gnValue) {
		if (gnValue == null){
			Logger.log(LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		} else {
			Logger.log(LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.valueToString());
		}
		// The value must be a DtRows.
		DtRows dtRows = (DtRows) gnValue.getValue();
		if (ArrayUtils.getTagValue("gn:data_columns_id", getTag()) != null){
			displayedColumnName = ArrayUtils.getTagValue("gn:data_columns_id", getTag());
		}
		result = new HashMap<String, HashSet<String>>();
		for (Map<String, GnValue> e : dtRows.getRows()) {
        	String groupByValue = null;
        	String displayedValue = null;
            for (Map.Entry<String, GnValue> element : e.entrySet()) {
                Object value = element.getValue().getValue();
                if (element.getKey().equals(groupByColumnName)){
                	// Map-valued cells contribute their "value" entry; other cells contribute
                	// their string form.
                	if (value instanceof HashMap){
                		groupByValue = ((HashMap<String, String>)value).get("value").toString();
                	} else {
                		groupByValue = value.toString();
                	}
                } else if (element.getKey().equals(displayedColumnName)){
                	if (value instanceof HashMap){
                		displayedValue = ((HashMap<String, String>)value).get("value").toString();
                	} else {
                		displayedValue = value.toString();
                	}
                }
            }
            
            // For example, rows {city:A,name:x}, {city:A,name:y} and {city:B,name:x}, grouped by
            // city and showing name, give A:{x,y} and B:{x}. A row lacking either column
            // contributes null as its group or child.
            if (result.get(groupByValue) == null){
            	result.put(groupByValue, new HashSet<String>());
            }
            
            result.get(groupByValue).add(displayedValue);
            
        }
		
		return prepareListData();
	}

	@Override
	public boolean addData(GnValue data) {
		return false;
	}

}
